package com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests

import kotlinx.serialization.Serializable

/**
 * Where an interactive request of a function stands: asked, or answered by the user
 * ([RespondedState]).
 */
@Serializable
sealed interface InteractiveRequestState {
  /** The answer: the request is no longer waiting. */
  @Serializable
  sealed interface RespondedState : InteractiveRequestState

  @Serializable
  data class Requested(val fields: List<InteractiveRequestedField>) : InteractiveRequestState

  /** The user gave [fields] their values (null where a field was left empty). */
  @Serializable
  data class Accepted(val fields: List<Pair<InteractiveRequestedField, RequestedFieldValue?>>) : RespondedState

  @Serializable
  data object Rejected : RespondedState

  @Serializable
  data object Cancelled : RespondedState
}
