/*
 * Maps lower-case file extensions, without the dot, to Content-Type values. Text types carry a
 * UTF-8 charset parameter; image, font and wasm types carry none.
 */
package unnamed;

import java.util.Map;

public abstract class MimeTypes {
    /**
     * Each entry is a Pair2 of extension and header value. The pairs html/htm, js/mjs and jpg/jpeg
     * share a type, and .map files are served as JSON.
     */
    public static final Map<String, String> mimeTypes = MapUtils.mapOf(
            new Pair2<>("html", "text/html; charset=utf-8"),
            new Pair2<>("htm", "text/html; charset=utf-8"),
            new Pair2<>("js", "text/javascript; charset=utf-8"),
            new Pair2<>("mjs", "text/javascript; charset=utf-8"),
            new Pair2<>("css", "text/css; charset=utf-8"),
            new Pair2<>("json", "application/json; charset=utf-8"),
            new Pair2<>("map", "application/json; charset=utf-8"),
            new Pair2<>("wasm", "application/wasm"),
            new Pair2<>("svg", "image/svg+xml"),
            new Pair2<>("png", "image/png"),
            new Pair2<>("jpg", "image/jpeg"),
            new Pair2<>("jpeg", "image/jpeg"),
            new Pair2<>("webp", "image/webp"),
            new Pair2<>("gif", "image/gif"),
            new Pair2<>("ico", "image/x-icon"),
            new Pair2<>("woff", "font/woff"),
            new Pair2<>("woff2", "font/woff2"),
            new Pair2<>("ttf", "font/ttf"),
            new Pair2<>("otf", "font/otf"),
            new Pair2<>("txt", "text/plain; charset=utf-8"),
            new Pair2<>("webmanifest", "application/manifest+json"),
            new Pair2<>("xml", "application/xml; charset=utf-8"));
}
