/*
 * Parses ES6 JavaScript with Rhino and rebuilds Rhino's tree as the project's nodes. The root
 * AstNode wraps the whole script in a Generic node whose constructor converts its direct children
 * through convert, and convert builds a Generic node for anything it doesn't map, so the recursion
 * covers the tree. Syntax problems flow through Reporter into the ErrorListener.
 */
package via;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Parser;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;

/**
 * Parses JavaScript with Rhino and converts its tree into the project's nodes: functions become
 * {@link ModuleNode}s, calls {@link Invocation}s, literals their own nodes, and everything else a
 * generic node that prints as Rhino's source.
 */
public class JsParser {

    private final ParserOptions options;
    private final ErrorListener errorListener;

    public JsParser(ParserOptions options, ErrorListener errorListener) {
        this.options = options;
        this.errorListener = errorListener;
    }

    public AstNode parse(String source, String sourceName, int firstLine) {
        CompilerEnvirons environment = new CompilerEnvirons();
        // Tolerant mode turns on both recovery and IDE mode, so Rhino reports errors through
        // Reporter and keeps parsing.
        environment.setRecoverFromErrors(options.tolerant);
        environment.setIdeMode(options.tolerant);
        environment.setRecordingComments(options.comments);
        environment.setLanguageVersion(Context.VERSION_ES6);
        AstRoot root;
        try {
            root = new Parser(environment, new Reporter()).parse(source, sourceName, firstLine);
        } catch (RhinoException e) {
            if (!options.tolerant) {
                throw e;
            }
            errorListener.record(sourceName, "error", e.lineNumber(), e.details(), e.columnNumber());
            // The error is recorded and an empty AstRoot stands in, so the caller still gets a
            // root, with an empty body.
            root = new AstRoot();
        }
        // The root keeps line and endLine at 0 and a null name.
        AstNode ast = new AstNode();
        ast.body = new Generic(root);
        ast.body.setParent(ast);
        return ast;
    }

    /**
     * Maps one Rhino node to a project node and stamps it with Rhino's line number.
     */
    private static Node convert(org.mozilla.javascript.ast.AstNode rhinoNode) {
        Node node;
        if (rhinoNode instanceof FunctionNode) {
            FunctionNode function = (FunctionNode) rhinoNode;
            ModuleNode module = new ModuleNode();
            // Only name and body are kept; parameters are not converted. An anonymous function
            // leaves name null, which ModuleNode.getName turns into "".
            module.name = function.getName();
            module.endLine = function.getEndLineno();
            module.body = convert(function.getBody());
            module.body.setParent(module);
            node = module;
        } else if (rhinoNode instanceof FunctionCall) {
            FunctionCall call = (FunctionCall) rhinoNode;
            // Rhino's NewExpression extends FunctionCall, so it is caught here and becomes the
            // project's NewExpression; other calls become Invocation.
            Invocation invocation = call instanceof org.mozilla.javascript.ast.NewExpression
                    ? new NewExpression(call.getAbsolutePosition()) : new Invocation(call.getAbsolutePosition());
            invocation.setTarget(convert(call.getTarget()));
            call.getArguments().forEach(argument -> invocation.addArgument(convert(argument)));
            node = invocation;
        } else if (rhinoNode instanceof org.mozilla.javascript.ast.StringLiteral) {
            // getValue gives the literal's text without its quotes.
            node = new StringLiteral(rhinoNode.getAbsolutePosition(), ((org.mozilla.javascript.ast.StringLiteral) rhinoNode).getValue());
        } else if (rhinoNode instanceof org.mozilla.javascript.ast.NumberLiteral) {
            org.mozilla.javascript.ast.NumberLiteral number = (org.mozilla.javascript.ast.NumberLiteral) rhinoNode;
            // Both source text and parsed value are kept; for 0x10 these are "0x10" and 16.0.
            node = new NumberLiteral(number.getAbsolutePosition(), number.getValue(), number.getNumber());
        } else {
            node = new Generic(rhinoNode);
        }
        // Column is never set in this parser, so it stays 0.
        node.line = rhinoNode.getLineno();
        return node;
    }

    /**
     * Any other construct: prints as Rhino's source, and walks its direct children.
     */
    private static final class Generic extends Node {

        private final org.mozilla.javascript.ast.AstNode rhinoNode;
        private final List<Node> children = new ArrayList<>();

        private Generic(org.mozilla.javascript.ast.AstNode rhinoNode) {
            super(rhinoNode.getAbsolutePosition());
            this.rhinoNode = rhinoNode;
            // Rhino first calls the visitor with rhinoNode itself, which returns true so its
            // direct children are visited; each child returns false, so grandchildren are reached
            // only through convert's recursion, never twice.
            rhinoNode.visit(child -> {
                if (child != rhinoNode) {
                    Node converted = convert(child);
                    converted.setParent(this);
                    children.add(converted);
                }
                return child == rhinoNode;
            });
        }

        @Override
        public String format(int indentLevel) {
            // Printing delegates to Rhino, so the converted children's own format methods play no
            // part in this node's text.
            return rhinoNode.toSource(indentLevel);
        }

        @Override
        public void accept(NodeVisitor visitor) {
            if (visitor.visit(this)) {
                children.forEach(child -> child.accept(visitor));
            }
        }
    }

    /**
     * An inner class so it can reach this parser's errorListener; Rhino's lineOffset is passed on
     * as the column.
     */
    private final class Reporter implements ErrorReporter {

        @Override
        public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
            errorListener.record(sourceName, "warning", line, message, lineOffset);
        }

        @Override
        public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
            errorListener.record(sourceName, "error", line, message, lineOffset);
        }

        @Override
        public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
            // Uses report rather than record, and returns the exception for Rhino to throw.
            errorListener.report(sourceName, "error", line, message, lineOffset);
            return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
        }
    }
}
