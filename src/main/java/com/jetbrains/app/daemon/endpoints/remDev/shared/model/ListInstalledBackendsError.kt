/*
 * Wraps one error message as the variant of ListInstalledBackendsResponse that serialization names
 * "error". Equality depends on the message alone. A builder function lets callers write
 * ListInstalledBackendsError { message = ... }.
 */
package com.jetbrains.app.daemon.endpoints.remDev.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

@Serializable
@SerialName("error")
@JsonClassDiscriminator("type")
public class ListInstalledBackendsError(
  @SerialName("message")
  public val message: String,
) : ListInstalledBackendsResponse {
  override fun toString(): String = buildString {
    append("ListInstalledBackendsError(")
    append("message=$message")
    append(")")
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ListInstalledBackendsError) return false
    if (message != other.message) return false
    return true
  }

  /**
   * Hashes the message alone, matching equals.
   */
  override fun hashCode(): Int {
    return message.hashCode()
  }

  public class Builder {
    /**
     * Must be assigned in the block, or build throws UninitializedPropertyAccessException.
     */
    public lateinit var message: String

    internal fun build(): ListInstalledBackendsError = ListInstalledBackendsError(
      message = message,
    )
  }
}

/**
 * Named like the class, so callers build an instance with constructor-like block syntax.
 */
public fun ListInstalledBackendsError(block: ListInstalledBackendsError.Builder.() -> Unit):
    ListInstalledBackendsError = ListInstalledBackendsError.Builder().apply(block).build()
