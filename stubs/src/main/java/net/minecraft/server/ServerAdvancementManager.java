// Stand-in for Minecraft 1.20.1: ServerAdvancementManager, written from the mod's calls.
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.advancements.Advancement;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.ResourceScan;

/**
 * The server's advancements: every data/<namespace>/advancements/<path>.json on the class path
 * (read once, on first use), plus any added with register().
 */
public class ServerAdvancementManager {
    private static final Pattern FILE = Pattern.compile("data/([^/]+)/advancements/(.+)\\.json");
    private Map<ResourceLocation, Advancement> advancements;

    /** getAdvancement: null when there is none with that id. */
    public Advancement m_136041_(ResourceLocation id) {
        return map().get(id);
    }

    public Collection<Advancement> all() {
        return Collections.unmodifiableCollection(map().values());
    }

    public void register(Advancement advancement) {
        map().put(advancement.m_138327_(), advancement);
    }

    /**
     * Loads every advancement from the class path once, on the first call, unlike Minecraft, which
     * loads them from data packs on each resource reload.
     */
    private synchronized Map<ResourceLocation, Advancement> map() {
        if (advancements == null) {
            advancements = new LinkedHashMap<>();
            for (String name : ResourceScan.find("data", FILE)) {
                Matcher m = FILE.matcher(name);
                if (!m.matches()) {
                    continue;
                }
                ResourceLocation id = new ResourceLocation(m.group(1), m.group(2));
                try {
                    for (Enumeration<URL> e = ResourceScan.loader().getResources(name); e.hasMoreElements(); ) {
                        try (InputStream in = e.nextElement().openStream();
                             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                            advancements.put(id, parse(id, JsonParser.parseReader(reader).getAsJsonObject()));
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[Advancements] could not read " + name + ": " + e);
                }
            }
        }
        return advancements;
    }

    private static Advancement parse(ResourceLocation id, JsonObject json) {
        List<String> criteria = new ArrayList<>();
        if (json.has("criteria")) {
            criteria.addAll(json.getAsJsonObject("criteria").keySet());
        }
        List<List<String>> requirements = new ArrayList<>();
        // When "requirements" is absent the list stays empty, unlike Minecraft, which then makes
        // each criterion its own required group.
        if (json.has("requirements")) {
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                List<String> names = new ArrayList<>();
                for (JsonElement n : (JsonArray) group) {
                    names.add(n.getAsString());
                }
                requirements.add(names);
            }
        }
        // Only a plain string, "translate" or "text" title is read, whereas Minecraft parses the
        // full text component.
        Component title = null;
        if (json.has("display") && json.getAsJsonObject("display").has("title")) {
            JsonElement t = json.getAsJsonObject("display").get("title");
            if (t.isJsonPrimitive()) {
                title = Component.m_237113_(t.getAsString());
            } else if (t.getAsJsonObject().has("translate")) {
                title = Component.m_237115_(t.getAsJsonObject().get("translate").getAsString());
            } else if (t.getAsJsonObject().has("text")) {
                title = Component.m_237113_(t.getAsJsonObject().get("text").getAsString());
            }
        }
        return new Advancement(id, title, criteria, requirements);
    }
}
