package net.altelor.core.web.router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.altelor.lib.nanohttpd.NanoHTTPD;

/**
 * Matches a request's method and path against the registered routes, in registration order.
 * A pattern segment ":name" matches any one segment and is handed to the handler under "name".
 */
public class Router {

    @FunctionalInterface
    public interface Handler {
        NanoHTTPD.Response handle(NanoHTTPD.IHTTPSession session, Map<String, String> pathParams) throws Exception;
    }

    private record Route(NanoHTTPD.Method method, String[] segments, Handler handler) {}

    private final List<Route> routes = new ArrayList<>();

    public void get(String pattern, Handler handler)  { routes.add(new Route(NanoHTTPD.Method.GET, segments(pattern), handler)); }
    public void post(String pattern, Handler handler) { routes.add(new Route(NanoHTTPD.Method.POST, segments(pattern), handler)); }

    /** The first matching route's response, or null when no route matches. */
    public NanoHTTPD.Response route(NanoHTTPD.IHTTPSession session) throws Exception {
        String[] path = segments(session.getUri());
        for (Route r : routes) {
            if (r.method() != session.getMethod() || r.segments().length != path.length) continue;
            Map<String, String> params = new HashMap<>();
            boolean match = true;
            for (int i = 0; i < path.length && match; i++) {
                if (r.segments()[i].startsWith(":")) params.put(r.segments()[i].substring(1), path[i]);
                else match = r.segments()[i].equals(path[i]);
            }
            if (match) return r.handler().handle(session, params);
        }
        return null;
    }

    private static String[] segments(String path) {
        String trimmed = path.replaceAll("^/+|/+$", "");
        return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
    }
}
