/*
 * Unit tests of NavigationPolicy's URL rules against one fixed HTTPS origin. They cover
 * constructor checks, same-origin matching and the sorting of URLs into PLAYER, BROWSER and
 * BLOCKED. They also cover generated-image downloads and which paths are saved and restored. Each
 * test calls the policy object directly.
 */
package io.lordanor.pake

import io.lordanor.pake.NavigationPolicy.Destination.BLOCKED
import io.lordanor.pake.NavigationPolicy.Destination.BROWSER
import io.lordanor.pake.NavigationPolicy.Destination.PLAYER
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationPolicyTest {
  private val origin = "https://www.home-host.example"
  /**
   * The policy is built with a trailing slash, yet the first test expects origin to come back
   * without it.
   */
  private val policy = NavigationPolicy("$origin/")

  @Test
  fun constructorAcceptsOnlyAnHttpsOriginWithAHost() {
    assertEquals(origin, policy.origin)
    // Each bad value breaks one rule: plain http, no host, user info, a path, a query, a fragment,
    // or port 0.
    for (bad in listOf(
      "http://www.home-host.example", "https:///", "https://u@h.example", "https://h.example/app",
      "https://h.example/?q", "https://h.example/#f", "https://h.example:0",
    )) assertThrows(bad, IllegalArgumentException::class.java) { NavigationPolicy(bad) }
  }

  @Test
  fun sameOriginComparesSchemeHostAndEffectivePort() {
    // Scheme and host compare case-insensitively, and an explicit 443 counts as no port. Port 8443
    // is another origin unless the policy itself was built with 8443.
    assertEquals(PLAYER, policy.destination("HTTPS://WWW.Home-Host.example:443/play"))
    assertEquals(BROWSER, policy.destination("$origin:8443/play"))
    assertEquals(BROWSER, policy.destination("http://www.home-host.example/play"))
    assertEquals(BROWSER, policy.destination("https://other.example/play"))
    assertEquals(PLAYER, NavigationPolicy("https://h.example:8443").destination("https://h.example:8443/"))
  }

  @Test
  fun browserRoutesMatchAfterNormalisationAndUnderDeploymentPrefixes() {
    // Dot segments, encoded dots and doubled slashes are resolved first, so "/play/../recharge" is
    // treated as "/recharge". Prefixes such as "/pake-beta" or "/lordanor" are allowed before a
    // route.
    for (path in listOf(
      "/recharge", "/community/x", "/admin", "/api/community/entry", "/pake/recharge",
      "/pake-beta/community", "/pake-creator-beta/admin/a", "/lordanor/api/community/entry",
      "/play/../recharge", "/a/%2e%2e/recharge", "//recharge",
    )) assertEquals(path, BROWSER, policy.destination(origin + path))
    // Segments must match whole, and "/api/community" needs "/entry". "/play" is not an accepted
    // prefix.
    for (path in listOf("/recharges", "/api/community", "/pakex/recharge", "/pake", "/play/recharge"))
      assertEquals(path, PLAYER, policy.destination(origin + path))
  }

  @Test
  fun unsafeUrlsAreBlocked() {
    // Non-HTTPS schemes, user info, and raw or encoded backslashes or line feeds are all blocked.
    for (url in listOf(
      "javascript:alert(1)", "ftp://www.home-host.example/", "https://u@www.home-host.example/",
      "$origin/a\\b", "$origin/a%5Cb", "$origin/a%0Ab",
    )) assertEquals(url, BLOCKED, policy.destination(url))
  }

  @Test
  fun generatedImageDownloadIsASameOriginImageWithTheDownloadQuery() {
    // The query must be exactly download=1, and the id must be one segment.
    assertTrue(policy.isGeneratedImageDownload("$origin/api/images/Ab_1-2?download=1"))
    assertTrue(policy.isGeneratedImageDownload("$origin/pake-beta/api/images/7?download=1"))
    for (url in listOf(
      "https://other.example/api/images/7?download=1", "$origin/api/images/7",
      "$origin/api/images/7?download=1&x=1", "$origin/api/images/a/b?download=1",
    )) assertFalse(url, policy.isGeneratedImageDownload(url))
  }

  @Test
  fun savedPathKeepsPlayerPathsButNoTestShare() {
    // The query and fragment are dropped, and percent-encoding is kept.
    assertEquals("/", policy.savedPath(origin))
    assertEquals("/pake/song%201", policy.savedPath("$origin/pake/song%201?x=1#y"))
    for (url in listOf("$origin/test-share", "$origin/pake/test-share/1", "$origin/recharge", "javascript:x"))
      assertNull(url, policy.savedPath(url))
  }

  @Test
  fun restoreReturnsAStoredPlayerPathOrTheRoot() {
    assertEquals("$origin/pake/song", policy.restore("/pake/song"))
    // "$stored" turns null into a readable assertion message.
    for (stored in listOf(null, "pake", "//other.example/", "/a?b", "/a#b", "/recharge"))
      assertEquals("$stored", "$origin/", policy.restore(stored))
  }
}
