/*
 * Maps lower-case file extensions, without the dot, to Content-Type values. Text types carry a
 * UTF-8 charset parameter; image, font and wasm types carry none.
 */
package unnamed;

import java.util.Map;

public abstract class MimeTypes {
    /**
     * Each entry is a Pair of extension and header value. The pairs html/htm, js/mjs and jpg/jpeg
     * share a type, and .map files are served as JSON.
     */
    public static final Map<String, String> mimeTypes = MapUtils.mapOf(
            new Pair<>("html", "text/html; charset=utf-8"),
            new Pair<>("htm", "text/html; charset=utf-8"),
            new Pair<>("js", "text/javascript; charset=utf-8"),
            new Pair<>("mjs", "text/javascript; charset=utf-8"),
            new Pair<>("css", "text/css; charset=utf-8"),
            new Pair<>("json", "application/json; charset=utf-8"),
            new Pair<>("map", "application/json; charset=utf-8"),
            new Pair<>("wasm", "application/wasm"),
            new Pair<>("svg", "image/svg+xml"),
            new Pair<>("png", "image/png"),
            new Pair<>("jpg", "image/jpeg"),
            new Pair<>("jpeg", "image/jpeg"),
            new Pair<>("webp", "image/webp"),
            new Pair<>("gif", "image/gif"),
            new Pair<>("ico", "image/x-icon"),
            new Pair<>("woff", "font/woff"),
            new Pair<>("woff2", "font/woff2"),
            new Pair<>("ttf", "font/ttf"),
            new Pair<>("otf", "font/otf"),
            new Pair<>("txt", "text/plain; charset=utf-8"),
            new Pair<>("webmanifest", "application/manifest+json"),
            new Pair<>("xml", "application/xml; charset=utf-8"));
}
