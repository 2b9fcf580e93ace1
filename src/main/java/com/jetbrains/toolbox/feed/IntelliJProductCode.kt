package com.jetbrains.toolbox.feed

import kotlinx.serialization.Serializable

/**
 * The product code of an IntelliJ-based tool ("IU", "PC", ...), as the feed and the tool's own
 * product-info name it. It serializes as the bare string.
 */
@Serializable
@JvmInline
value class IntelliJProductCode(val value: String) : Comparable<IntelliJProductCode> {
  override fun compareTo(other: IntelliJProductCode): Int = value.compareTo(other.value)

  override fun toString(): String = value
}
