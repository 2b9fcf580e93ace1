/*
 * Stores an interactive request as a database entity holding a message and a state. The companion
 * creates each request in the Requested state with the fields it asks for. updateState overwrites
 * the state inside a change scope. waitForResponse follows the entity's state reactively and
 * resumes once a responded state appears, so a later updateState call is what releases any waiter.
 */
package com.jetbrains.toolbox.platform.llm.endpoints.entities

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.set
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestState
import com.jetbrains.toolbox.platform.llm.endpoints.interactiveRequests.InteractiveRequestedField

import fleet.kernel.rete.asQuery
import fleet.kernel.rete.filterMaybe
import fleet.kernel.rete.first
import fleet.kernel.rete.map

import kotlinx.serialization.builtins.serializer

class LlmToolInteractiveRequestEntity(
  override val eid: EID,
) : Entity {
  val message: String by messageAttr

  val state: InteractiveRequestState by stateAttr

  context(_: ChangeScope)
  /**
   * Needs a ChangeScope because it writes to the database.
   */
  fun updateState(state: InteractiveRequestState) {
    this[stateAttr] = state
  }

  /**
   * Suspends until the request's state becomes [InteractiveRequestState.RespondedState].
   */
  suspend fun waitForResponse(): InteractiveRequestState.RespondedState {
    // The query re-reads state whenever it changes and yields only RespondedState values. The cast
    // holds only because of that filter, and first() suspends until the first match.
    return this.asQuery()
      .map { it.state }
      .filterMaybe { it is InteractiveRequestState.RespondedState }
      .first() as InteractiveRequestState.RespondedState
  }

  companion object : EntityType<LlmToolInteractiveRequestEntity>(
      LlmToolInteractiveRequestEntity::class,
      ::LlmToolInteractiveRequestEntity,
  ) {
    /**
     * Both attributes are required values, and new sets both, so every entity has a message and a
     * state.
     */
    private val messageAttr: Attributes<LlmToolInteractiveRequestEntity>.Required<String> = requiredValue(
      "message",
      String.serializer()
    )

    private val stateAttr: Attributes<LlmToolInteractiveRequestEntity>.Required<InteractiveRequestState> = requiredValue(
      "state", InteractiveRequestState.serializer()
    )

    context(_: ChangeScope)
    fun new(
      message: String,
      fields: List<InteractiveRequestedField>,
    ): LlmToolInteractiveRequestEntity = new {
      it[messageAttr] = message
      // A new request always starts as Requested, carrying the fields to be answered.
      it[stateAttr] = InteractiveRequestState.Requested(fields)
    }
  }
}
