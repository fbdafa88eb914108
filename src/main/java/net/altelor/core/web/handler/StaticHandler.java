/*
 * Serves bundled resources as fixed-length HTTP responses with cache headers. handle builds the
 * resource path from a prefix and a single file-name path parameter, and takes the content type
 * from the file's extension. handleFixed serves an exact path with a content type given by the
 * caller. Both answer an empty byte array with 404 and turn any exception into a 500 response.
 */
package net.altelor.core.web.handler;

import java.io.ByteArrayInputStream;
import java.util.Map;

import net.altelor.core.web.WebServer;
import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Serves static files bundled in the JAR resources.
 */
public class StaticHandler extends BaseHandler {

    /**
     * Serves an asset named by the {@code file} path parameter.
     *
     * @param resourcePrefix  JAR directory the file name is appended to
     */
    public NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session,
                                     Map<String, String> pathParams,
                                     String resourcePrefix) {
        String file = pathParams.get("file");
        // Only a bare file name is accepted: any "..", forward slash or backslash gives 400, so
        // the name is appended directly to resourcePrefix with no extra path segments.
        if (file == null || file.contains("..") || file.contains("/") || file.contains("\\")) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.BAD_REQUEST, "text/plain", "Invalid path");
        }

        String resourcePath = resourcePrefix + file;
        try {
            byte[] data = WebServer.loadResourceBytes(resourcePath);
            // A zero-length result gets a 404 rather than an empty 200.
            if (data.length == 0) {
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND, "text/plain",
                    "Not found: " + file);
            }
            String mime = getMimeType(file);
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, mime,
                new ByteArrayInputStream(data), data.length);
            // Cached for one day, which is 86,400 seconds.
            r.addHeader("Cache-Control", "public, max-age=86400");
            return r;
        } catch (Exception ex) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Internal server error");
        }
    }

    /**
     * Serves an asset from an exact JAR path without a {@code file} path parameter.
     */
    public NanoHTTPD.Response handleFixed(NanoHTTPD.IHTTPSession session,
                                          Map<String, String> pathParams,
                                          String resourcePath,
                                          String mimeType) {
        try {
            byte[] data = WebServer.loadResourceBytes(resourcePath);
            if (data.length == 0) {
                return NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.NOT_FOUND, "text/plain", "Not found");
            }
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK, mimeType,
                new ByteArrayInputStream(data), data.length);
            // Fixed assets are cached for seven days, 604,800 seconds, longer than the one day
            // used by handle.
            r.addHeader("Cache-Control", "public, max-age=604800");
            return r;
        } catch (Exception ex) {
            return NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.INTERNAL_ERROR, "text/plain", "Internal server error");
        }
    }

    /**
     * The suffix checks are case-sensitive, so "logo.PNG" falls through to
     * application/octet-stream, as does any unlisted extension. ".woff2" does not end with
     * ".woff", so the two font checks never clash.
     */
    private String getMimeType(String file) {
        if (file.endsWith(".css"))   return "text/css";
        if (file.endsWith(".js"))    return "application/javascript";
        if (file.endsWith(".png"))   return "image/png";
        if (file.endsWith(".jpg") || file.endsWith(".jpeg")) return "image/jpeg";
        if (file.endsWith(".gif"))   return "image/gif";
        if (file.endsWith(".webp"))  return "image/webp";
        if (file.endsWith(".svg"))    return "image/svg+xml";
        if (file.endsWith(".ico"))    return "image/x-icon";
        if (file.endsWith(".woff"))  return "font/woff";
        if (file.endsWith(".woff2")) return "font/woff2";
        if (file.endsWith(".json"))  return "application/json";
        return "application/octet-stream";
    }
}
