/*
 * Extension helpers that move an IndexDescriptor between RAPTOR scopes and pick its chat model.
 * firstPass always copies with RAPTOR_CLASSIC, secondPassOrNull gives a double-pass descriptor
 * only for injected or double-pass scopes, and getChatModelId rejects any other scope.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.profile.LLMProfileID

object RaptorDescriptorUtils {
    fun IndexDescriptor.firstPass(): IndexDescriptor = copy(
        scope = IndexScope.RAPTOR_CLASSIC,
    )

    fun IndexDescriptor.secondPassOrNull(): IndexDescriptor? = when (scope) {
        IndexScope.RAPTOR_INJECTED -> copy(
            scope = IndexScope.RAPTOR_DOUBLE_PASS,
        )
        // An existing double-pass descriptor is returned as is, not copied.
        IndexScope.RAPTOR_DOUBLE_PASS -> this
        else -> null
    }

    fun IndexDescriptor.getChatModelId(): String = when (scope) {
        IndexScope.RAPTOR_INJECTED,
        IndexScope.RAPTOR_DOUBLE_PASS,
        IndexScope.RAPTOR_CLASSIC,
            -> this.flavorToChatModelId().id
        else -> throw IllegalStateException("Expected raptor descriptor, got $this")
    }

    private fun IndexDescriptor.flavorToChatModelId(): LLMProfileID = when (flavor) {
        // Only a null flavor maps to a model; any set flavor throws.
        null -> GoogleProfileIDs.Chat.geminiFlash2_5
        else -> throw IllegalStateException("Chat model is not supported for flavor $flavor")
    }
}
