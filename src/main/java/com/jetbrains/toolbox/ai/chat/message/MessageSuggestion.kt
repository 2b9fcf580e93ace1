/*
 * Defines a chat suggestion that pairs description and message text with a model pointer in legacy
 * serialized form, and loads every suggestion once from a bundled JSON resource.
 */
package com.jetbrains.toolbox.ai.chat.message

import com.jetbrains.toolbox.ai.chat.llm.LLMPointer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
data class MessageSuggestion(val description: String, val message: String, @Serializable(with = LLMPointer.LegacySerializer::class) val model: LLMPointer) {

  companion object {
    private val allLazy by lazy {
      // The !! throws if the resource is missing, so the all() call that triggers loading fails.
      val json = MessageSuggestion::class.java.getResourceAsStream("/chat/suggestions.json")!!.use {
        it.reader(Charsets.UTF_8).use { reader -> reader.readText() }
      }
      Json.decodeFromString(ListSerializer(serializer()), json)
    }

    fun all(): List<MessageSuggestion> = allLazy
  }
}
