/*
 * Serializable named priority whose order value alone drives comparison; a shared instance uses
 * the largest Int as its order.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Ordering, equality and hashing look only at the order value, not at the name.
@Serializable
internal class ChannelPriority(
  val name: String,
  @SerialName("order_value") val order: Int
) : Comparable<ChannelPriority> {

  /**
   * Zero and negative orders count as not positive.
   */
  val isPositive: Boolean
    get() = order > 0

  override fun compareTo(other: ChannelPriority): Int {
    // Orders 3 and 5 give -2, so the lower order sorts first.
    return this.order - other.order
  }

  override fun equals(other: Any?): Boolean {
    return when (other) {
      is ChannelPriority -> this.order == other.order
      else -> false
    }
  }

  override fun hashCode(): Int {
    return this.order.hashCode()
  }

  override fun toString(): String = "ChannelPriority(name='$name"

  companion object {
    @JvmStatic
    fun getEMPTY(): ChannelPriority {
      return EMPTY
    }

    /**
     * Equals any priority whose order is Integer.MAX_VALUE, whatever its name.
     */
    private val EMPTY: ChannelPriority = ChannelPriority("", Integer.MAX_VALUE)
  }
}
