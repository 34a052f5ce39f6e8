// Stand-in for authlib: PropertyMap, written from the mod's calls.
package com.mojang.authlib.properties;

import java.util.LinkedHashMap;

/** Profile properties by name (the mod copies one profile's map into another with putAll). */
public class PropertyMap extends LinkedHashMap<String, Property> {
}
