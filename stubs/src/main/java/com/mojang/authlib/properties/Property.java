// Stand-in for authlib: Property, written from the mod's calls.
package com.mojang.authlib.properties;

/** One named profile property with an optional signature. */
public record Property(String name, String value, String signature) {
}
