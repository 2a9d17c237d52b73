/*
 * Decides where a link opened in the app should go. Malformed links are BLOCKED, other origins and
 * the listed sections go to BROWSER, and everything else stays in the PLAYER. Matching uses a
 * normalized path with any deployment prefix removed. savedPath and restore reuse destination, so
 * a stored path is checked again when it is rebuilt.
 */
package io.lordanor.pake

import java.net.URI

class NavigationPolicy(origin: String) {
    enum class Destination {
        PLAYER,
        BROWSER,
        BLOCKED,
    }

    /**
     * The parsed form is used by sameOrigin, and the trimmed text below is used to build restore
     * URLs.
     */
    private val configured = URI(origin)
    val origin = origin.trimEnd(Char(0x2F))

    init {
        require(configured.scheme == "https" && configured.host != null)
        require(configured.rawUserInfo == null && configured.rawQuery == null && configured.rawFragment == null)
        require(configured.rawPath.isNullOrEmpty() || configured.rawPath == "/")
        if (configured.port != -1) require(configured.port in 1..65535)
    }

    fun destination(url: String): Destination {
        val parsed = parseWebURL(url) ?: return Destination.BLOCKED
        if (!sameOrigin(parsed)) return Destination.BROWSER
        // Null here means the decoded path contains a backslash or a control character.
        val path = normalizedPath(parsed) ?: return Destination.BLOCKED
        val routePath = routePath(path)
        val blocked = listOf("/recharge", "/community", "/admin", "/api/community/entry")
        // The match is per path segment, so "/admin/x" goes to the browser but "/administrator"
        // does not.
        return if (blocked.any { routePath == it || routePath.startsWith("$it/") }) {
            Destination.BROWSER
        } else Destination.PLAYER
    }

    fun isGeneratedImageDownload(url: String): Boolean {
        val parsed = parseWebURL(url) ?: return false
        if (!sameOrigin(parsed)) return false
        // Uses the raw, unnormalized path, and the query must be exactly download=1.
        val path = routePath(parsed.rawPath ?: "")
        return Regex("/api/images/[A-Za-z0-9_-]+").matches(path) && parsed.rawQuery == "download=1"
    }

    fun savedPath(url: String): String? {
        if (destination(url) != Destination.PLAYER) return null
        // This cannot throw, because destination has already parsed the same string.
        val parsed = URI(url)
        val path = normalizedPath(parsed) ?: return null
        return if (routePath(path) == "/test-share" ||
            routePath(path).startsWith("/test-share/")
        ) null else parsed.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
    }

    fun restore(path: String?): String {
        // Only a single-slash absolute path with no query or fragment is accepted; anything else
        // falls back to the origin root.
        if (path == null || !path.startsWith(Char(0x2F)) || path.startsWith("//") || path.contains(Char(0x3F)) || path.contains(Char(0x23))) return "$origin/"
        val candidate = "$origin$path"
        return if (destination(candidate) == Destination.PLAYER) candidate else "$origin/"
    }

    private fun sameOrigin(url: URI): Boolean =
        url.scheme.lowercase() == "https" && url.host.lowercase() == configured.host.lowercase() &&
            effectivePort(url) == effectivePort(configured)

    private fun effectivePort(url: URI): Int =
        if (url.port != -1) url.port else if (url.scheme.equals("https", ignoreCase = true)) 443 else 80

    // Strips a known deployment prefix so routes are matched independently of where the app is mounted.
    private fun routePath(path: String): String {
        val prefix = listOf("/pake", "/pake-beta", "/pake-creator-beta", "/lordanor")
            .firstOrNull { path == it || path.startsWith("$it/") } ?: return path
        val suffix = path.removePrefix(prefix)
        return suffix.ifEmpty { "/" }
    }

    private fun normalizedPath(url: URI): String? {
        // This is the decoded path, so a percent-encoded backslash is also caught below.
        val path = url.path ?: "/"
        if (path.contains(Char(0x5C)) || path.any { it.code < 0x20 }) return null
        val parts = mutableListOf<String>()
        // A ".." segment never climbs above the root: "/a/./b/../c" becomes "/a/c", and "/.."
        // becomes "/".
        for (part in path.split(Char(0x2F))) {
            when (part) {
                "", "." -> Unit
                ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.lastIndex)
                else -> parts += part
            }
        }
        return Char(0x2F) + parts.joinToString(Char(0x2F).toString())
    }

    private fun parseWebURL(url: String): URI? = try {
        val parsed = URI(url)
        if (("https".equals(parsed.scheme, true) || "http".equals(parsed.scheme, true)) &&
            parsed.host != null && parsed.rawUserInfo == null &&
            (parsed.port == -1 || parsed.port in 1..65535) &&
            !url.contains(Char(0x5C)) && url.none { it.code < 0x20 }
        ) parsed else null
    } catch (_: Throwable) {
        // Any parse error yields null, which callers treat as not a web URL.
        null
    }
}
