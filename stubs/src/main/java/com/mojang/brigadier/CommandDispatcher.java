// Stand-in for Brigadier's CommandDispatcher: only what this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Walks the tree word by word: literals first, then arguments, only through nodes the source may use. */
    public ParseResults<S> parse(String command, S source) {
        StringReader reader = new StringReader(command);
        List<ParseResults.Matched<S>> nodes = new ArrayList<>();
        Map<String, Object> arguments = new LinkedHashMap<>();
        CommandNode<S> node = root;
        Exception error = null;
        while (reader.canRead()) {
            int start = reader.getCursor();
            if (node != root) {
                if (reader.peek() != ' ') break;
                reader.skip();
                start++;
            }
            CommandNode<S> next = null;
            // Takes the first child that parses, literals before arguments, whereas Brigadier
            // tries every matching argument and picks the best parse.
            for (int pass = 0; pass < 2 && next == null; pass++) {
                for (CommandNode<S> child : node.getChildren()) {
                    if ((child instanceof LiteralCommandNode) != (pass == 0) || !child.canUse(source)) continue;
                    reader.setCursor(start);
                    try {
                        Object value = child.parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') continue;
                        if (child instanceof ArgumentCommandNode) arguments.put(child.getName(), value);
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        if (child instanceof ArgumentCommandNode) error = e;
                    }
                }
            }
            if (next == null) {
                reader.setCursor(node == root ? start : start - 1);
                break;
            }
            error = null;
            nodes.add(new ParseResults.Matched<>(next, start, reader.getCursor()));
            node = next;
        }
        return new ParseResults<>(source, command, nodes, arguments, reader.getCursor(), error);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        String input = parse.getInput();
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getError() instanceof CommandSyntaxException e) throw e;
            throw new CommandSyntaxException(parse.getNodes().isEmpty() ? "Unknown command" : "Incorrect argument for command",
                    input, reader.getCursor());
        }
        List<ParseResults.Matched<S>> nodes = parse.getNodes();
        // Only the last node's command runs, whereas Brigadier would also follow redirects and
        // forks, which this stub never does.
        Command<S> command = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1).node().getCommand();
        if (command == null) throw new CommandSyntaxException("Unknown or incomplete command", input, input.length());
        return command.run(new CommandContext<>(parse.getSource(), input, parse.getArguments()));
    }

    /** Suggests the children of the last fully typed node that match the word being typed. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.getInput();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParseResults.Matched<S> m : parse.getNodes()) {
            if (m.end() < input.length() && input.charAt(m.end()) == ' ') {
                parent = m.node();
                start = m.end() + 1;
            }
        }
        SuggestionsBuilder builder = new SuggestionsBuilder(input, start);
        String remaining = builder.getRemainingLowerCase();
        CommandContext<S> context = new CommandContext<>(parse.getSource(), input, parse.getArguments());
        // An argument without custom suggestions adds none here, whereas Brigadier falls back to
        // its argument type's own suggestions.
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(parse.getSource())) continue;
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.getLiteral().toLowerCase(java.util.Locale.ROOT).startsWith(remaining)) builder.suggest(literal.getLiteral());
            } else if (child instanceof ArgumentCommandNode<S, ?> argument && argument.getCustomSuggestions() != null) {
                SuggestionProvider<S> provider = argument.getCustomSuggestions();
                try {
                    builder.add(toBuilder(provider.getSuggestions(context, builder.createOffset(start)).join(), input, start));
                } catch (CommandSyntaxException ignored) {
                    // no suggestions from this argument
                }
            }
        }
        return builder.buildFuture();
    }

    private SuggestionsBuilder toBuilder(Suggestions suggestions, String input, int start) {
        SuggestionsBuilder b = new SuggestionsBuilder(input, start);
        for (var s : suggestions.getList()) b.suggest(s.text());
        return b;
    }
}
