package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

/**
 * Launch method priority helps to select between all possible launch methods for the same project.
 *
 * Ordering:
 *  1. if [specifiedByUser] is `true` then the element is the greatest
 *  2. [type] declared earlier is greater
 *  3. element with bigger [tieBreaker] is greater
 */
@Serializable
data class LaunchMethodPriority(
  val type: Type,
  /**
   * In case priorities are of the same [type], deterministic approach is needed to decide which one is greater.
   */
  val tieBreaker: Long,
  /**
   * Takes precedence over [type] and [tieBreaker] when comparing.
   */
  val specifiedByUser: Boolean = false,
) : Comparable<LaunchMethodPriority> {
  /**
   * Declaration order is the ranking: USED is greatest and OTHER least, so reordering entries
   * changes which method wins.
   */
  enum class Type {
    USED,

    SIMILAR_METHOD_USED,

    PROMOTED,

    DOMINATED_METHOD_USED,

    OTHER,
  }

  override fun compareTo(other: LaunchMethodPriority): Int {
    return COMPARATOR.compare(this, other)
  }

  /**
   * A null other yields this; on a tie this is kept.
   */
  fun maxOf(other: LaunchMethodPriority?) = other?.let { maxOf(this, other) } ?: this

  companion object {
    /**
     * false sorts before true, so a user-specified priority beats any type; descending by enum
     * ordinal makes earlier entries greater.
     */
    val COMPARATOR: Comparator<LaunchMethodPriority> = compareBy(LaunchMethodPriority::specifiedByUser)
      .thenByDescending(LaunchMethodPriority::type)
      .thenBy(LaunchMethodPriority::tieBreaker)
  }
}
