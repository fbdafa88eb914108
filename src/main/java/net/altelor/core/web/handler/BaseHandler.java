/*
 * Supplies the shared plumbing that the page handlers extend: rendering templates, reading POST
 * bodies and query parameters, building NanoHTTPD responses, HTML-escaping values and filling the
 * pagination keys used by the list pages. Handlers build a string map of template values, escape
 * user text with e and pass the map to render. List handlers compute a 0-based page index and hand
 * it to addPaginationContext.
 */
package net.altelor.core.web.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.altelor.core.web.WebServer;
import net.altelor.core.web.template.TemplateEngine;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Abstract base for all web handlers. Provides shared helpers.
 */
public abstract class BaseHandler {

    // Maximum body size we'll read from a POST (bytes)
    private static final long MAX_BODY_BYTES = 64 * 1024; // 64 KB

    // ---- helpers ------------------------------------------------------------

    protected String render(String templatePath, Map<String, Object> ctx) {
        // The template is fetched through WebServer.loadResource on each call and filled from ctx
        // by TemplateEngine.
        String template = WebServer.loadResource(templatePath);
        return TemplateEngine.render(template, ctx);
    }

    /**
     * Parses the POST body together with the request parameters.
     * Returns an empty map when Content-Length exceeds MAX_BODY_BYTES.
     */
    protected Map<String, String> parseBody(NanoHTTPD.IHTTPSession session) {
        // Check Content-Length before reading
        String contentLength = session.getHeaders().get("content-length");
        // An absent header skips the size check, and a non-numeric one is ignored, so both fall
        // through to normal parsing.
        if (contentLength != null) {
            try {
                long len = Long.parseLong(contentLength.trim());
                // An oversized request gets an empty map rather than an error, so callers see it
                // as a submission with every field missing.
                if (len > MAX_BODY_BYTES) {
                    return new HashMap<>();
                }
            } catch (NumberFormatException ignored) {}
        }

        Map<String, String> body = new HashMap<>();
        try {
            // Parse failures are swallowed, so callers still get the request parameters merged
            // below.
            session.parseBody(body);
        } catch (Exception ignored) {}
        Map<String, String> params = session.getParms();
        // Parameters are copied last, so a parameter overwrites a body-map entry with the same
        // key.
        if (params != null) body.putAll(params);
        return body;
    }

    protected String queryParam(NanoHTTPD.IHTTPSession session, String key, String def) {
        Map<String, String> params = session.getParms();
        if (params == null) return def;
        String val = params.get(key);
        // Empty values count as missing, so ?key= returns the default just like an absent key.
        return (val == null || val.isEmpty()) ? def : val;
    }

    protected int queryParamInt(NanoHTTPD.IHTTPSession session, String key, int def) {
        // The default goes through the string path too; a non-numeric value such as page=abc also
        // yields the default.
        try { return Integer.parseInt(queryParam(session, key, String.valueOf(def))); }
        catch (NumberFormatException e) { return def; }
    }

    protected NanoHTTPD.Response redirect(String location) {
        // Status 303 with an empty body; the location is used exactly as passed.
        NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.REDIRECT_SEE_OTHER, "text/plain", "");
        r.addHeader("Location", location);
        return r;
    }

    protected NanoHTTPD.Response ok(String html) {
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", html);
    }

    protected NanoHTTPD.Response json(String json) {
        NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8", json);
        r.addHeader("Access-Control-Allow-Origin", "*"); // allow cross-origin requests
        return r;
    }

    protected NanoHTTPD.Response unauthorized(String msg) {
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.UNAUTHORIZED, "text/html",
            "<h1>401 Unauthorized</h1><p>" + msg + "</p>");
    }

    // ---- HTML escaping ------------------------------------------------------

    /** Escape a string for safe HTML output. */
    protected static String e(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities produced by later replacements are not
        // escaped a second time. Null becomes the empty string.
        return s.replace("&", "&amp;")
                .replace("<",  "&lt;")
                .replace(">",  "&gt;")
                .replace("\"", "&quot;")
                .replace("'",  "&#x27;");
    }

    /** Return value or empty string if null. */
    protected static String nvl(String s) {
        return s != null ? s : "";
    }

    // ---- pagination context builder -----------------------------------------

    /**
     * Adds pagination context entries for use in HTML templates.
     * Keys set:
     *   has-pages, first-page, last-page,
     *   first-disabled, last-disabled (aria-disabled="true" or ""),
     *   page (1-indexed), total-pages, prev-page, next-page,
     *   page-numbers (list of maps with number, page-class, aria-current)
     */
    protected static void addPaginationContext(Map<String, Object> ctx, int page, int totalPages) {
        boolean isFirst = page == 0;
        // page is 0-based. isLast also holds when page lies past the end, for example page 4 of 3.
        boolean isLast  = (page + 1) >= totalPages;

        ctx.put("has-pages",       totalPages > 1  ? "true" : "");
        ctx.put("first-page",      isFirst          ? "true" : "");
        ctx.put("last-page",       isLast           ? "true" : "");
        ctx.put("first-disabled",  isFirst          ? "aria-disabled=\"true\"" : "");
        ctx.put("last-disabled",   isLast           ? "aria-disabled=\"true\"" : "");
        ctx.put("page",            String.valueOf(page + 1));
        ctx.put("total-pages",     String.valueOf(totalPages));
        // Previous and next are written as 1-based numbers: index 2 gives prev-page 2 and
        // next-page 4, the neighbours of displayed page 3. The first-disabled and last-disabled
        // keys mark when those neighbours fall outside the range.
        ctx.put("prev-page",       String.valueOf(page));
        ctx.put("next-page",       String.valueOf(page + 2));

        // Build page number window (page-2 .. page+2)
        List<Map<String, Object>> pageNumbers = new ArrayList<>();
        // Shows up to five numbers around the current page, cut at the ends: index 5 of 10 pages
        // lists 4 to 8, and index 0 of 3 pages lists 1 to 3.
        int start = Math.max(0, page - 2);
        int end   = Math.min(totalPages - 1, page + 2);
        for (int i = start; i <= end; i++) {
            Map<String, Object> pn = new HashMap<>();
            pn.put("number",       String.valueOf(i + 1));
            pn.put("page-class",   i == page ? "page-btn active" : "page-btn");
            pn.put("aria-current", i == page ? "aria-current=\"page\"" : "");
            pageNumbers.add(pn);
        }
        ctx.put("page-numbers", pageNumbers);
    }
}
