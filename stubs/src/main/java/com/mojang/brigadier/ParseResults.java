// Stand-in for Brigadier's ParseResults: only what this project calls.
package com.mojang.brigadier;

import com.mojang.brigadier.tree.CommandNode;
import java.util.List;
import java.util.Map;

/**
 * The outcome of {@link CommandDispatcher#parse}: the nodes matched in order, with where each one started and ended,
 * the parsed argument values, and the unread rest of the input.
 */
public class ParseResults<S> {
    public record Matched<S>(CommandNode<S> node, int start, int end) {}

    private final S source;
    private final String input;
    private final List<Matched<S>> nodes;
    private final Map<String, Object> arguments;
    private final int cursor;
    /**
     * At most one exception; Brigadier's ParseResults keeps a map of exceptions by node.
     */
    private final Exception error;

    public ParseResults(S source, String input, List<Matched<S>> nodes, Map<String, Object> arguments, int cursor, Exception error) {
        this.source = source;
        this.input = input;
        this.nodes = nodes;
        this.arguments = arguments;
        this.cursor = cursor;
        this.error = error;
    }

    public S getSource() { return source; }
    public String getInput() { return input; }
    public List<Matched<S>> getNodes() { return nodes; }
    public Map<String, Object> getArguments() { return arguments; }
    public StringReader getReader() {
        StringReader reader = new StringReader(input);
        reader.setCursor(cursor);
        return reader;
    }
    public Exception getError() { return error; }
}
