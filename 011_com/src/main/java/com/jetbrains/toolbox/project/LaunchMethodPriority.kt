/*
 * Ranks launch methods: a user-specified flag outranks everything, then type, then tie breaker, so
 * the greatest value is preferred.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.Serializable

@Serializable
data class LaunchMethodPriority(val type: Type, val tieBreaker: Long, val specifiedByUser: Boolean = false) : Comparable<LaunchMethodPriority> {
  enum class Type {
    USED,
    SIMILAR_METHOD_USED,
    PROMOTED,
    DOMINATED_METHOD_USED,

    //note that it's and should be the last one
    OTHER,
  }

  companion object {
    /**
     * Type descends by declaration order, so USED outranks OTHER; among equal types a larger
     * tieBreaker wins.
     */
    val COMPARATOR: Comparator<LaunchMethodPriority> = compareBy<LaunchMethodPriority> { it.specifiedByUser }.thenByDescending { it.type }.thenBy { it.tieBreaker }
  }

  override fun compareTo(other: LaunchMethodPriority): Int {
    return COMPARATOR.compare(this, other)
  }

  /**
   * A null other leaves this as the result.
   */
  infix fun maxOf(other: LaunchMethodPriority?): LaunchMethodPriority = if (other == null) this else maxOf(this, other)
}
