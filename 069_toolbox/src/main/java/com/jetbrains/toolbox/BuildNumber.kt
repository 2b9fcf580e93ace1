package com.jetbrains.toolbox

import kotlin.comparisons.naturalOrder
import kotlin.jvm.JvmInline
import kotlinx.serialization.Serializable

/**
 * Represents the build number for the application.
 */
@Serializable
@JvmInline
value class BuildNumber(@Serializable(with = FeedInterningStringSerializer::class) private val value: String) : Comparable<BuildNumber> {
  companion object {
    /**
     * Adjacent separators give empty components ('1..2' splits to '1', '', '2'), and an empty
     * component counts as non-numeric.
     */
    val versionRegex = Regex("[()._\\-;:/,\\s+~]")

    // Numeric components are ordered by their number first, then by their text
    private val componentComparator: Comparator<String> =
      compareBy<String>({ numericDigits(it)?.length }, { numericDigits(it) }).then(naturalOrder())

    private fun numericDigits(s: String): String? =
      if (s.isNotEmpty() && s.all { it.isDigit() }) s.trimStart('0') else null

    val ZERO = BuildNumber("0")
  }

  /**
   * Breaks down this [BuildNumber] into its version components.
   */
  val components: List<String>
    get() = versionRegex.split(value)

  /**
   * Represents this [BuildNumber] as the major version number.
   * For example, the [majorVersion] of '1.2.3.4' would be '1'
   */
  fun majorVersion(): String {
    // Splits only on '.', so '1-2' yields '1-2'.
    return value.split('.').first()
  }

  /**
   * Represents this [BuildNumber] as the semantic version number.
   *
   * [semVersion] are the first three main version number components of a build number.
   * For example, the [semVersion] of '1.2.3.4' would be '1.2.3'
   */
  fun semVersion(): String {
    // With fewer than three parts, the whole value is returned.
    return value.split('.').take(3).joinToString(".")
  }

  /**
   * Compares this [BuildNumber] to another [BuildNumber].
   *
   * Components of the version are compared sequentially, and the order of comparison follows the condition:
   * model1 < model2 iff model1.component[idx] < model2.component[idx], for the minimal idx where component[idx] are not equal.
   * Specially, when there is no such idx, i.e. one of build number is a prefix of another, shorter version is considered smaller.
   *
   * Numeric components are compared numerically rather than lexicographically.
   * For example, '1.1.10' is considered greater than '1.1.2'.
   * A numeric component is considered greater than a non-numeric one ('1.1' > '1.1b').
   *
   * Version components are separated by the characters '.', '-', ';', ':', '~', '+', '_', '(', ')', '/', ',' or whitespace.
   *
   * @param other The other BuildNumber to compare.
   * @return 0 iff the two BuildNumbers are identical; otherwise, if this is the oldest version, a negative number; otherwise, positive.
   */
  override fun compareTo(other: BuildNumber): Int {
    val c1 = this.components
    val c2 = other.components

    // zip stops at the shorter list, so when all shared components match, the longer version is
    // greater ('1.0' > '1'). Both separators and components must match to give 0; '1.2' and '1-2'
    // compare equal.
    return c1.asSequence()
      .zip(c2.asSequence()) { x, y -> componentComparator.compare(x, y) }
      .firstOrNull { it != 0 }
      ?: (c1.size - c2.size)
  }

  override fun toString(): String {
    return this.value
  }
}
