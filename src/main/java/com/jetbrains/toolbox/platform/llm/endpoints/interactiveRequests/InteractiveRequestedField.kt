/*
 * Describes the fields that a running function asks the user to fill in: text, number, boolean or
 * a choice list, each with a title and an optional description. A list of them travels in
 * InteractiveRequestState.Requested, and the answers come back in Accepted paired with
 * RequestedFieldValue. Every variant is serializable, so a request can be stored or sent with its
 * state.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests

import kotlinx.serialization.Serializable

/**
 * A value that a function asks the user for while it runs.
 */
@Serializable
sealed interface InteractiveRequestedField {
  val title: String
  val descriptionText: String?

  @Serializable
  data class TextField(
    override val title: String,
    override val descriptionText: String? = null,
    val required: Boolean = false,
    val minLength: Int = 0,
    val maxLength: Int = Int.MAX_VALUE,
  ) : InteractiveRequestedField

  /**
   * The bounds default to the whole Int range, so a field with no minValue or maxValue set puts no
   * limit on that side.
   */
  @Serializable
  data class NumberField(
    override val title: String,
    override val descriptionText: String? = null,
    val required: Boolean = false,
    val minValue: Int = Int.MIN_VALUE,
    val maxValue: Int = Int.MAX_VALUE,
  ) : InteractiveRequestedField

  @Serializable
  data class BooleanField(
    override val title: String,
    override val descriptionText: String? = null,
    val defaultState: Boolean = false,
  ) : InteractiveRequestedField

  /**
   * [choices] maps the shown name of each choice to its value.
   */
  @Serializable
  data class ChoiceListField(
    override val title: String,
    override val descriptionText: String? = null,
    val choices: Map<String, String>,
  ) : InteractiveRequestedField
}
