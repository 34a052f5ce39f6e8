// Stand-in for brigadier: ParseResults, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What CommandDispatcher.parse found: every way the whole line parses, errors, suggestion points. */
public class ParseResults<S> {
    /** A line parsed to its end at node, with these arguments. */
    record Complete<S>(CommandNode<S> node, CommandContext<S> context) {
    }

    /** The children of node may be suggested for the text from start on. */
    record Point<S>(CommandNode<S> node, int start, Map<String, Object> arguments) {
    }

    final String input;
    final S source;
    final List<Complete<S>> completes = new ArrayList<>();
    final List<Point<S>> points = new ArrayList<>();
    final List<CommandSyntaxException> errors = new ArrayList<>();

    ParseResults(String input, S source) {
        this.input = input;
        this.source = source;
    }

    public String getInput() {
        return input;
    }

    /** The errors met on the way (empty when the line parsed). */
    public List<CommandSyntaxException> getExceptions() {
        return errors;
    }
}
