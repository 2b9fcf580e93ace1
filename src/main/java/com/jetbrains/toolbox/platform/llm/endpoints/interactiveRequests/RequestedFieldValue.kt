/*
 * Holds the user's answer to a field as a string, int or boolean; Accepted pairs each answer with
 * its field. asText gives one string form for any variant.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests

import kotlinx.serialization.Serializable

/**
 * The value the user gave for an [InteractiveRequestedField].
 */
@Serializable
sealed interface RequestedFieldValue {
  val asText: String

  @Serializable
  data class StringValue(val value: String) : RequestedFieldValue {
    override val asText: String get() = value
  }

  @Serializable
  data class IntValue(val value: Int) : RequestedFieldValue {
    /**
     * Decimal form, e.g. 42 gives "42".
     */
    override val asText: String get() = value.toString()
  }

  @Serializable
  data class BooleanValue(val value: Boolean) : RequestedFieldValue {
    override val asText: String get() = value.toString()
  }
}
