/*
 * Checks Semver's parsing and ordering against the rules of semantic versioning.
 */
package io.heap.gradle.util.semver

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SemverTest {
  @Test
  fun `parse gives null for what is not a version`() {
    for (text in listOf("1.2", "1.2.3.4", "v1.2.3", "01.2.3", "1.2.3-", "1.2.3-01", "1.2.3+", "", "latest")) {
      assertNull(text, Semver.parse(text))
    }
  }

  @Test
  fun `versions order by semantic-version precedence, ignoring build metadata`() {
    val ordered = listOf(
      "1.0.0-alpha", "1.0.0-alpha.1", "1.0.0-alpha.beta", "1.0.0-beta", "1.0.0-beta.2",
      "1.0.0-beta.11", "1.0.0-rc.1", "1.0.0", "1.9.0", "1.10.0", "2.0.0"
    ).map { Semver.parse(it)!! }
    assertEquals(ordered, ordered.shuffled().sorted())
    assertTrue(ordered.zipWithNext().all { (a, b) -> a < b })
    // Build metadata after + never affects the comparison.
    assertEquals(0, Semver.parse("1.0.0+build.5")!!.compareTo(Semver.parse("1.0.0")!!))
  }
}
