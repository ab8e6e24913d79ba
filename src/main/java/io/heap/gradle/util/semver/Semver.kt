package io.heap.gradle.util.semver

/**
 * A semantic version, MAJOR.MINOR.PATCH with optional pre-release and build parts, ordered by
 * semantic-version precedence (the build part is ignored).
 */
class Semver private constructor(
  private val major: Long,
  private val minor: Long,
  private val patch: Long,
  private val preRelease: List<String>,
) : Comparable<Semver> {
  companion object {
    private val PATTERN = Regex(
      "(0|[1-9]\\d*)\\.(0|[1-9]\\d*)\\.(0|[1-9]\\d*)" +
        "(?:-((?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*)(?:\\.(?:0|[1-9]\\d*|\\d*[a-zA-Z-][0-9a-zA-Z-]*))*))?" +
        "(?:\\+[0-9a-zA-Z-]+(?:\\.[0-9a-zA-Z-]+)*)?"
    )

    /**
     * Null for anything that is not a version.
     */
    fun parse(version: String?): Semver? {
      val match = version?.let { PATTERN.matchEntire(it) } ?: return null
      val (major, minor, patch, preRelease) = match.destructured
      return Semver(
        major.toLongOrNull() ?: return null,
        minor.toLongOrNull() ?: return null,
        patch.toLongOrNull() ?: return null,
        if (preRelease.isEmpty()) emptyList() else preRelease.split("."),
      )
    }

    private fun compareIdentifiers(a: String, b: String): Int {
      val aNumber = a.toBigIntegerOrNull()
      val bNumber = b.toBigIntegerOrNull()
      return when {
        aNumber != null && bNumber != null -> aNumber.compareTo(bNumber)
        // Numeric identifiers rank below alphanumeric ones.
        aNumber != null -> -1
        bNumber != null -> 1
        else -> a.compareTo(b)
      }
    }
  }

  override fun compareTo(other: Semver): Int {
    compareValuesBy(this, other, { it.major }, { it.minor }, { it.patch }).let { if (it != 0) return it }
    // A version without a pre-release ranks above the same version with one.
    if (preRelease.isEmpty() || other.preRelease.isEmpty()) {
      return compareValues(preRelease.isEmpty(), other.preRelease.isEmpty())
    }
    preRelease.zip(other.preRelease).forEach { (a, b) ->
      compareIdentifiers(a, b).let { if (it != 0) return it }
    }
    return preRelease.size.compareTo(other.preRelease.size)
  }

  override fun equals(other: Any?): Boolean = other is Semver && compareTo(other) == 0

  override fun hashCode(): Int = listOf(major, minor, patch, preRelease).hashCode()

  override fun toString(): String =
    "$major.$minor.$patch" + if (preRelease.isEmpty()) "" else preRelease.joinToString(".", "-")
}
