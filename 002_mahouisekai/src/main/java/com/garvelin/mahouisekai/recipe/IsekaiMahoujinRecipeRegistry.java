/*
 * Reads magic-circle recipes once from a bundled JSON resource and checks each against the item
 * registry. Each recipe's three-catalyst key is registered with Mahou Tsukai's
 * MahoujinRecipeRegistrar, pointing to the Isekai scroll magic-circle block with cloth required.
 * The same key indexes a local map, which createResult, getSchoolId and isCustomRecipe use to
 * answer for a given catalyst set. loadAndRegister must run after the scroll items and that block
 * exist, since registration looks up both.
 */
package com.garvelin.mahouisekai.recipe;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garvelin.mahouisekai.MahouIsekai;
import com.garvelin.mahouisekai.block.registry.ModBlocks;
import com.garvelin.mahouisekai.item.scroll.IsekaiScrollSpell;
import com.garvelin.mahouisekai.spell.ISpell;
import com.garvelin.mahouisekai.spell.SpellRegistry;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

import stepsword.mahoutsukai.block.BlockBase;
import stepsword.mahoutsukai.block.spells.MahoujinRecipeRegistrar;
import stepsword.mahoutsukai.util.UnorderedList;

/**
 * Loads the magic-circle recipes from a data file and registers the
 * scroll-producing block recipes with Mahou Tsukai.
 */
public final class IsekaiMahoujinRecipeRegistry {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private static final String RECIPE_RESOURCE = "/data/mahouisekai/mahoujin_recipes.json";

    /**
     * Recipes in file order, exposed read-only by getRecipes.
     */
    private static final List<RecipeDefinition> RECIPES = new ArrayList<>();
    private static final Map<UnorderedList, RecipeDefinition> BY_CATALYSTS = new HashMap<>();
    /**
     * Guarded by the synchronized loadAndRegister and set only after every recipe has registered,
     * so a failed load leaves it false.
     */
    private static boolean loaded;

    private IsekaiMahoujinRecipeRegistry() {}

    /**
     * A call after a successful load returns at once, so registrations are not repeated.
     */
    public static synchronized void loadAndRegister() {
        if (loaded) {
            return;
        }

        try (InputStream stream = MahouIsekai.class.getResourceAsStream(RECIPE_RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("Missing " + RECIPE_RESOURCE);
            }
            // Expects a top-level object with a "recipes" array whose elements are themselves
            // objects.
            JsonObject root = GSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class);
            JsonArray recipes = root.getAsJsonArray("recipes");
            if (recipes == null) {
                throw new IllegalStateException("Recipe file has no recipes array");
            }

            for (JsonElement element : recipes) {
                register(parse(element.getAsJsonObject()));
            }
            loaded = true;
            LOGGER.info("Registered {} Mahou Isekai magic-circle recipes", RECIPES.size());
        } catch (Exception exception) {
            throw new IllegalStateException("Failed to load Mahou Isekai magic-circle recipes", exception);
        }
    }

    private static RecipeDefinition parse(JsonObject json) {
        JsonArray catalystJson = json.getAsJsonArray("catalysts");
        if (catalystJson == null || catalystJson.size() != 3) {
            throw new IllegalArgumentException("Every magic-circle recipe must contain exactly three catalysts: " + json);
        }

        String[] catalysts = new String[3];
        for (int i = 0; i < catalysts.length; i++) {
            // Short names such as "iron" or "Ender" match case-insensitively and map to the
            // registrar's powder constants.
            catalysts[i] = catalystName(catalystJson.get(i).getAsString());
        }

        String resultSpell = json.get("result_spell").getAsString();
        String school = json.get("school").getAsString().toUpperCase(Locale.ROOT);
        String overwritten = json.has("overwrites") ? json.get("overwrites").getAsString() : "";
        UnorderedList key = MahoujinRecipeRegistrar.makeRecipe(catalysts[0], catalysts[1], catalysts[2]);
        // Example: result_spell "ember" gives the item id mahouisekai:scroll_ember.
        ResourceLocation itemId = new ResourceLocation("mahouisekai", "scroll_" + resultSpell);
        return new RecipeDefinition(resultSpell, itemId, schoolId(school), overwritten, key);
    }

    /**
     * The scroll item must already be registered, or loading fails.
     */
    private static void register(RecipeDefinition definition) {
        Item result = ForgeRegistries.ITEMS.getValue(definition.resultItem());
        if (result == null) {
            throw new IllegalArgumentException("Unknown scroll item " + definition.resultItem());
        }
        // put returns the previous mapping, so a non-null result means two recipes share
        // catalysts; the exception aborts the load.
        if (BY_CATALYSTS.put(definition.catalysts(), definition) != null) {
            throw new IllegalArgumentException("Duplicate catalyst combination for " + definition.resultSpell());
        }

        RECIPES.add(definition);
        // Every custom recipe points at the same Isekai scroll magic-circle block; the scroll for
        // a key is looked up separately by createResult.
        MahoujinRecipeRegistrar.recipes.put(definition.catalysts(), (BlockBase) ModBlocks.ISEKAI_SCROLL_MAHOUJIN.get());
        MahoujinRecipeRegistrar.needsCloth.put(definition.catalysts(), true);
    }

    /**
     * Looks the item up in the registry on each call; an unknown key or a missing item gives an
     * empty stack, not null.
     */
    public static ItemStack createResult(UnorderedList catalysts) {
        RecipeDefinition definition = BY_CATALYSTS.get(catalysts);
        if (definition == null) {
            return ItemStack.f_41583_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(definition.resultItem());
        return item == null ? ItemStack.f_41583_ : new ItemStack(item);
    }

    public static String getSchoolId(UnorderedList catalysts) {
        RecipeDefinition definition = BY_CATALYSTS.get(catalysts);
        // Returns null, not a default school, for catalysts without a custom recipe.
        return definition == null ? null : definition.schoolId();
    }

    public static boolean isCustomRecipe(UnorderedList catalysts) {
        return catalysts != null && BY_CATALYSTS.containsKey(catalysts);
    }

    public static List<RecipeDefinition> getRecipes() {
        // Callers get a read-only view of the live list, not a copy.
        return Collections.unmodifiableList(RECIPES);
    }

    private static String catalystName(String catalyst) {
        // Any other name throws, and parse lets it propagate to fail the load.
        return switch (catalyst.toUpperCase(Locale.ROOT)) {
            case "IRON" -> MahoujinRecipeRegistrar.POWDERED_IRON;
            case "QUARTZ" -> MahoujinRecipeRegistrar.POWDERED_QUARTZ;
            case "EMERALD" -> MahoujinRecipeRegistrar.POWDERED_EMERALD;
            case "DIAMOND" -> MahoujinRecipeRegistrar.POWDERED_DIAMOND;
            case "GOLD" -> MahoujinRecipeRegistrar.POWDERED_GOLD;
            case "ENDER" -> MahoujinRecipeRegistrar.POWDERED_ENDER;
            case "EYE" -> MahoujinRecipeRegistrar.POWDERED_EYE;
            default -> throw new IllegalArgumentException("Unknown Mahou Tsukai catalyst " + catalyst);
        };
    }

    private static String schoolId(String school) {
        // Several spellings share one id: "INTELLIGENCE" maps like "FAMILIAR" and "BOUNDARIES"
        // like "BOUNDARY". Any unlisted school, including a misspelling, falls to
        // mahoutsukai_secret instead of failing.
        return switch (school) {
            case "PROJECTION" -> "mahoutsukai_projection";
            case "DISPLACEMENT" -> "mahoutsukai_displacement";
            case "FAMILIAR", "INTELLIGENCE" -> "mahoutsukai_familiar";
            case "MYSTIC" -> "mahoutsukai_mystic";
            case "BOUNDARY", "BOUNDARIES" -> "mahoutsukai_boundary";
            case "EXCHANGE" -> "mahoutsukai_exchange";
            case "MYSTIC_EYES", "EYES" -> "mahoutsukai_mystic_eyes";
            default -> "mahoutsukai_secret";
        };
    }

    /**
     * One parsed recipe. resultSpell is the file's name, resultItem the scroll id derived from it,
     * schoolId the mapped school, overwrites the optional value or an empty string, and catalysts
     * the registrar key.
     */
    public record RecipeDefinition(String resultSpell, ResourceLocation resultItem, String schoolId,
                                   String overwrites, UnorderedList catalysts) {
        /**
         * For "ember" this gives item.mahouisekai.scroll_ember, and below,
         * guide.mahouisekai.ember.desc.
         */
        public String nameKey() {
            return "item.mahouisekai.scroll_" + resultSpell;
        }

        public String descriptionKey() {
            return "guide.mahouisekai." + resultSpell + ".desc";
        }

        /**
         * Resolved at call time, not at load. It first uses the scroll item's own spell id, then
         * searches every registered spell for the translation key spell.mahouisekai.<resultSpell>,
         * and otherwise returns 0.
         */
        public int requiredLevel() {
            Item item = ForgeRegistries.ITEMS.getValue(resultItem);
            if (item instanceof IsekaiScrollSpell scroll) {
                ISpell spell = SpellRegistry.getSpell(scroll.getSpellId());
                if (spell != null) {
                    return spell.getRequiredLevel();
                }
            }

            String translationKey = "spell.mahouisekai." + resultSpell;
            for (int spellId : SpellRegistry.getRegisteredSpellIds()) {
                ISpell spell = SpellRegistry.getSpell(spellId);
                if (spell != null && translationKey.equals(spell.getTranslationKey())) {
                    return spell.getRequiredLevel();
                }
            }
            return 0;
        }
    }
}
