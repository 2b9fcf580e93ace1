/*
 * Wraps a data URI string as a value type whose equality and hash depend only on that string; it
 * is serialized as a plain string through DataUriSerializer.
 */
package com.jetbrains.toolbox.platform.mime

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.Serializable

@Serializable(with = DataUriSerializer::class)
class DataUri(val value: String) {
  override fun toString(): String = "DataUri(value=$value)"

  override fun hashCode(): Int = value.hashCode()

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is DataUri) return false
    return value == other.value
  }

  companion object {
    @OptIn(ExperimentalEncodingApi::class)
    fun from(type: String, bytes: ByteArray): DataUri =
      DataUri("data:$type;base64,${Base64.encode(bytes)}")
  }
}
