/*
 * Renders a text template against a map of values in three passes: list blocks, then if/unless
 * blocks, then variable tags. List and block bodies go through a recursive call to render, and
 * that output is scanned again by the later outer passes. Each tag's trimmed text is used as a
 * plain map key, with no paths or expressions.
 */
package net.altelor.core.web.template;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TemplateEngine {

    /**
     * {{{name}}} (group 1) inserts a value as it is; {{name}} (group 2) escapes it. The first
     * character may not be '#', '/' or '}', so block tags are never read as variables. The lazy
     * body stops at the first "}}".
     */
    private static final Pattern VAR_PATTERN   =
            Pattern.compile("\\{\\{\\{([^#/}][^}]*?)}}}|\\{\\{([^#/{}][^}]*?)}}");
    /**
     * Group 1 is the key after #list and group 2 is the body. The body may span lines and ends at
     * the first {{/list}} after the opener.
     */
    private static final Pattern LIST_PATTERN  = Pattern.compile(
            "\\{\\{#list\\s+(\\S+?)\\s*}}([\\s\\S]*?)\\{\\{/list}}", Pattern.DOTALL);

    private TemplateEngine() {}

    /**
     * Lists run first so that an if or unless inside a list body is decided for each item. Blocks
     * run before variables so that tags in a hidden block are dropped rather than substituted.
     */
    public static String render(String template, Map<String, Object> context) {
        template = processLists(template, context);
        template = processBlocks(template, context);
        template = processVariables(template, context);
        return template;
    }

    /**
     * A key that is missing, holds no List or holds an empty one renders the block as empty text.
     * Example: items = ["a","b"] turns {{#list items}}<li>{{value}}</li>{{/list}} into
     * <li>a</li><li>b</li>, since an item that is not a map is exposed as "value".
     */
    private static String processLists(String template, Map<String, Object> context) {
        Matcher m = LIST_PATTERN.matcher(template);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            String   varName    = m.group(1);
            String   inner      = m.group(2);
            Object   val        = context.get(varName);
            StringBuilder rendered = new StringBuilder();

            if (val instanceof List<?>) {
                List<?> list = (List<?>) val;
                for (Object item : list) {
                    if (item instanceof Map) {
                        // A copy of the outer map with the item's entries laid over it, so item
                        // keys win and the outer map is left unchanged.
                        Map<String, Object> itemCtx = new HashMap<>(context);
                        itemCtx.putAll(castMap(item));
                        rendered.append(render(inner, itemCtx));
                    } else {
                        Map<String, Object> itemCtx = new HashMap<>(context);
                        itemCtx.put("value", item);
                        rendered.append(render(inner, itemCtx));
                    }
                }
            }

            // quoteReplacement keeps $ and backslash in the rendered text from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rendered.toString()));
        }

        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Copies text up to the earliest {{#if or {{#unless, finds the matching close, then renders
     * the body with the same map or drops it.
     */
    private static String processBlocks(String template, Map<String, Object> context) {
        StringBuilder out = new StringBuilder();
        int len = template.length();
        int i = 0;
        while (i < len) {
            int ifPos = template.indexOf("{{#if ", i);
            int unlessPos = template.indexOf("{{#unless ", i);
            if (ifPos == -1 && unlessPos == -1) {
                out.append(template, i, len);
                break;
            }
            int nextOpener;
            boolean isUnless;
            if (ifPos == -1) { nextOpener = unlessPos; isUnless = true; }
            else if (unlessPos == -1) { nextOpener = ifPos; isUnless = false; }
            else if (ifPos <= unlessPos) { nextOpener = ifPos; isUnless = false; }
            else { nextOpener = unlessPos; isUnless = true; }
            out.append(template, i, nextOpener);

            String prefix = isUnless ? "{{#unless " : "{{#if ";
            int flagStart = nextOpener + prefix.length();
            int closeBrace = template.indexOf("}}", flagStart);
            // With no "}}" after the opener, the rest of the text is copied as written and
            // scanning stops.
            if (closeBrace == -1) {
                out.append(template, nextOpener, len);
                break;
            }
            String flag = template.substring(flagStart, closeBrace).trim();
            int contentStart = closeBrace + 2;

            // Track nested if/unless openers to find the tag that closes this block
            Deque<String> stack = new ArrayDeque<>();
            // Example: for {{#if a}}X{{#unless b}}Y{{/unless}}{{/if}} the inner unless is pushed
            // and its close pops it. The final {{/if}} then empties the stack and sets closeAt.
            stack.push(isUnless ? "unless" : "if");
            int pos = contentStart;
            int closeAt = -1;
            while (pos < len && !stack.isEmpty()) {
                int nextIf = template.indexOf("{{#if ", pos);
                int nextUnless = template.indexOf("{{#unless ", pos);
                int nextCloseIf = template.indexOf("{{/if}}", pos);
                int nextCloseUnless = template.indexOf("{{/unless}}", pos);

                int nextAnyOpen = -1;
                String openFoundPrefix = null;
                if (nextIf != -1 && (nextUnless == -1 || nextIf <= nextUnless)) {
                    nextAnyOpen = nextIf; openFoundPrefix = "{{#if ";
                } else if (nextUnless != -1) {
                    nextAnyOpen = nextUnless; openFoundPrefix = "{{#unless ";
                }

                int nextAnyClose = -1;
                boolean closeIsIf = false;
                if (nextCloseIf != -1 && (nextCloseUnless == -1 || nextCloseIf <= nextCloseUnless)) {
                    nextAnyClose = nextCloseIf; closeIsIf = true;
                } else if (nextCloseUnless != -1) {
                    nextAnyClose = nextCloseUnless; closeIsIf = false;
                }

                if (nextAnyClose == -1) { pos = len; break; }

                if (nextAnyOpen != -1 && nextAnyOpen < nextAnyClose) {
                    stack.push(nextAnyOpen == nextUnless ? "unless" : "if");
                    pos = nextAnyOpen + openFoundPrefix.length();
                } else {
                    String expected = stack.peek();
                    String found = closeIsIf ? "if" : "unless";
                    // A close tag of the other kind than the innermost open block is stepped over
                    // without popping.
                    if (found.equals(expected)) {
                        stack.pop();
                        if (stack.isEmpty()) { closeAt = nextAnyClose; }
                    }
                    pos = nextAnyClose + (closeIsIf ? "{{/if}}".length() : "{{/unless}}".length());
                }
            }

            String closeTag = isUnless ? "{{/unless}}" : "{{/if}}";
            // No matching close was found, so everything from the opener on is copied as written.
            if (closeAt == -1) {
                out.append(template, nextOpener, len);
                break;
            }
            String inner = template.substring(contentStart, closeAt);
            // Continuing the example with a = true and b = false, show is true and the body
            // renders to XY.
            boolean show = isUnless ? !isTruthy(context.get(flag)) : isTruthy(context.get(flag));
            if (show) {
                out.append(render(inner, context));
            }
            i = closeAt + closeTag.length();
        }
        return out.toString();
    }

    /**
     * Works in one pass, and inserted values are never rescanned. quoteReplacement keeps $ and
     * backslash in values literal.
     */
    private static String processVariables(String template, Map<String, Object> context) {
        Matcher m = VAR_PATTERN.matcher(template);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            boolean raw = m.group(1) != null;
            String key = (raw ? m.group(1) : m.group(2)).trim();
            Object val = context.get(key);
            // A missing key or null value becomes an empty string. Other values are HTML-escaped,
            // except in {{{raw}}} form, which inserts them as they are.
            String replacement = (val == null) ? "" : raw ? val.toString() : escapeHtml(val.toString());
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }

        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Braces are escaped too, so a value carried into a later pass is not read as a tag: {{x}}
     * comes out as &#123;&#123;x&#125;&#125;.
     */
    private static String escapeHtml(String s) {
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&':  out.append("&amp;");  break;
                case '<':  out.append("&lt;");   break;
                case '>':  out.append("&gt;");   break;
                case '"':  out.append("&quot;"); break;
                case '\'': out.append("&#39;");  break;
                case '{':  out.append("&#123;"); break;
                case '}':  out.append("&#125;"); break;
                default:   out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Null is false, a Boolean is itself, and a List is true when non-empty. Anything else is
     * false only if its text is empty, "0" or "false" in any case, so Integer 0 is false but
     * Double 0.0 is true.
     */
    private static boolean isTruthy(Object val) {
        if (val == null) return false;
        if (val instanceof Boolean) return (Boolean) val;
        if (val instanceof List<?>) return !((List<?>) val).isEmpty();
        String s = val.toString();
        return !s.isEmpty() && !s.equalsIgnoreCase("false") && !s.equals("0");
    }

    /**
     * Only called after an instanceof Map check; key types are not checked.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}
