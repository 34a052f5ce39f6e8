// Stand-in for brigadier: CommandExceptionType, written from the mod's calls.
package com.mojang.brigadier.exceptions;

/** Marks a kind of command error. */
public interface CommandExceptionType {
}
