/*
 * Models a media type as main type, subtype, optional syntax suffix and parameters. The
 * presentation method renders all four, while equality and hash use only the main type and
 * subtype.
 */
package com.jetbrains.toolbox.platform.mime

import kotlinx.serialization.Serializable

@Serializable
class MediaType(
  private val mainType: String,
  val subType: String,
  private val syntax: String? = null,
  private val parameters: Map<String, String> = emptyMap()
) {
  fun presentation(): String {
    val syntaxPrefix = if (syntax != null) "+${syntax}" else ""
    // For example, ("image", "svg", "xml", {a=b}) renders "image/svg+xml;a=b", with parameters in
    // map iteration order.
    return "${mainType}/${subType}${syntaxPrefix}" + parameters.entries.joinToString("") {
      ";${it.key}=${it.value}"
    }
  }

  /**
   * Syntax and parameters are ignored, so instances differing only there are equal, which matches
   * hashCode.
   */
  override fun equals(other: Any?): Boolean =
    this === other || (other is MediaType && mainType == other.mainType && subType == other.subType)

  override fun hashCode(): Int {
    var result = mainType.hashCode()
    result = 31 * result + subType.hashCode()
    return result
  }

  override fun toString(): String {
    return "MediaType(mainType=$mainType, subType=$subType, syntax=$syntax, parameters=$parameters)"
  }
}
