// Stand-in for brigadier: CommandDispatcher, written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Holds the command tree; parses a line (words split by single spaces) through literals and
 * arguments, honours requires(), runs the command of the node where the line ends, and suggests.
 */
public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown or incomplete command, see below for error"));
    private static final SimpleCommandExceptionType INCORRECT =
            new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private static final SimpleCommandExceptionType TRAILING =
            new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));

    private final RootCommandNode<S> root = new RootCommandNode<>();

    /** Adds the literal's tree under the root (merging with a node of the same name). */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        for (ParseResults.Complete<S> complete : parse.completes) {
            if (complete.node().getCommand() != null) {
                return complete.node().getCommand().run(complete.context());
            }
        }
        StringReader at = new StringReader(parse.input);
        if (!parse.completes.isEmpty()) {
            at.setCursor(parse.input.length());
            throw UNKNOWN.createWithContext(at);
        }
        CommandSyntaxException furthest = null;
        // When several parses fail, this stub throws the one whose cursor is furthest along,
        // whereas brigadier throws a recorded error only when exactly one exists and otherwise
        // reports an unknown command or argument.
        for (CommandSyntaxException e : parse.errors) {
            if (furthest == null || e.getCursor() > furthest.getCursor()) {
                furthest = e;
            }
        }
        if (furthest != null) {
            throw furthest;
        }
        int start = 0;
        for (ParseResults.Point<S> p : parse.points) {
            start = Math.max(start, p.start());
        }
        at.setCursor(start);
        throw (start == 0 ? UNKNOWN : INCORRECT).createWithContext(at);
    }

    public ParseResults<S> parse(String input, S source) {
        ParseResults<S> results = new ParseResults<>(input, source);
        descend(root, new StringReader(input), new LinkedHashMap<>(), results);
        return results;
    }

    private void descend(CommandNode<S> node, StringReader reader, Map<String, Object> args, ParseResults<S> results) {
        if (node == root && !reader.canRead()) {
            results.points.add(new ParseResults.Point<>(node, 0, args));
        }
        if (!reader.canRead()) {
            results.completes.add(new ParseResults.Complete<>(node,
                    new CommandContext<>(results.source, results.input, args)));
            return;
        }
        if (node != root) {
            if (reader.peek() != ' ') {
                results.errors.add(TRAILING.createWithContext(reader));
                return;
            }
            reader.skip();
        }
        int start = reader.getCursor();
        results.points.add(new ParseResults.Point<>(node, start, args));
        Collection<CommandNode<S>> children = node.getChildren();
        List<CommandNode<S>> relevant = new ArrayList<>();
        String word = reader.getRemaining().split(" ", -1)[0];
        for (CommandNode<S> child : children) {
            if (child instanceof LiteralCommandNode<S> literal && literal.getLiteral().equals(word)) {
                relevant.add(child);
            }
        }
        if (relevant.isEmpty()) {
            for (CommandNode<S> child : children) {
                if (child instanceof ArgumentCommandNode) {
                    relevant.add(child);
                }
            }
        }
        for (CommandNode<S> child : relevant) {
            if (!child.canUse(results.source)) {
                continue;
            }
            StringReader copy = new StringReader(reader);
            Map<String, Object> childArgs = new LinkedHashMap<>(args);
            try {
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    childArgs.put(argument.getName(), argument.getType().parse(copy));
                } else {
                    copy.setCursor(start + word.length());
                }
            } catch (CommandSyntaxException e) {
                results.errors.add(e);
                continue;
            }
            descend(child, copy, childArgs, results);
        }
    }

    /** Suggestions for the last (partial) word of the parsed line. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        int start = 0;
        for (ParseResults.Point<S> p : parse.points) {
            start = Math.max(start, p.start());
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(parse.input, start);
        for (ParseResults.Point<S> p : parse.points) {
            if (p.start() != start) {
                continue;
            }
            CommandContext<S> context = new CommandContext<>(parse.source, parse.input, p.arguments());
            for (CommandNode<S> child : p.node().getChildren()) {
                if (!child.canUse(parse.source)) {
                    continue;
                }
                try {
                    // The future this call returns is dropped, so only what the child adds to the
                    // shared builder is kept, unlike brigadier, which gathers each child's future
                    // and merges them.
                    child.listSuggestions(context, builder);
                } catch (CommandSyntaxException ignored) {
                    // a provider that fails suggests nothing
                }
            }
        }
        return builder.buildFuture();
    }
}
