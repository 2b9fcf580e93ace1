/*
 * Describes a chat model by id, provider, display name and profile, with a fixed catalogue of six
 * instances in the companion. Two serialized forms exist: the generated one writes the fields,
 * while LegacySerializer writes only the id and maps it back onto a catalogue entry.
 */
package com.jetbrains.toolbox.ai.chat.llm

import kotlinx.serialization.Serializable
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.builtins.serializer

@Serializable
data class LLMPointer(
    val id: String,
    val provider: LLMProvider,
    val display: String,
    val profile: String,
    private val fqDisplay: String = provider.display + " " + display,
) {

    companion object {

        /**
         * GPT_4O is the only catalogue entry that is public on its own; the others are reachable
         * only through AVAILABLE.
         */
        val GPT_4O = LLMPointer(
            id = "gpt-4o",
            provider = LLMProvider.OpenAI,
            display = "GPT-4o",
            profile = "openai-gpt-4o",
        )

        private val GPT_4O_MINI = LLMPointer(
            id = "gpt-4o-mini",
            provider = LLMProvider.OpenAI,
            display = "GPT-4o Mini",
            profile = "openai-gpt-4o-mini",
        )

        private val CLAUDE_3_5_SONNET = LLMPointer(
            id = "anthropic-claude-3.5-sonnet",
            provider = LLMProvider.Anthropic,
            display = "Claude 3.5 Sonnet",
            profile = "anthropic-claude-3.5-sonnet",
        )

        private val CLAUDE_3_5_HAIKU = LLMPointer(
            id = "anthropic-claude-3.5-haiku",
            provider = LLMProvider.Anthropic,
            display = "Claude 3.5 Haiku",
            profile = "anthropic-claude-3.5-haiku",
        )

        private val GEMINI_PRO_1_5 = LLMPointer(
            id = "gemini-pro-1-5",
            provider = LLMProvider.Google,
            display = "Gemini 1.5 Pro",
            profile = "google-chat-gemini-pro-1.5",
        )

        private val GEMINI_FLASH_1_5 = LLMPointer(
            id = "gemini-flash-1-5",
            provider = LLMProvider.Google,
            display = "Gemini Flash 1.5",
            profile = "google-chat-gemini-flash-1.5",
        )

        /**
         * The only list legacy ids are resolved against; a pointer missing from it cannot be read
         * back by LegacySerializer.
         */
        val AVAILABLE = listOf(
            GPT_4O,
            GPT_4O_MINI,
            CLAUDE_3_5_SONNET,
            CLAUDE_3_5_HAIKU,
            GEMINI_PRO_1_5,
            GEMINI_FLASH_1_5,
        )
    }

    // Stores a pointer as its bare id and resolves it against AVAILABLE.
    object LegacySerializer : KSerializer<LLMPointer> {
        /**
         * Reusing the String descriptor makes the pointer appear to formats as a plain string
         * value.
         */
        override val descriptor = String.serializer().descriptor

        override fun serialize(encoder: Encoder, value: LLMPointer) {
            encoder.encodeString(value.id)
        }

        override fun deserialize(decoder: Decoder): LLMPointer {
            // Display, profile and provider come from the matched catalogue entry, not from the
            // stored data; an id with no entry throws IllegalStateException through error.
            val value = decoder.decodeString()
            return AVAILABLE.firstOrNull { it.id == value }
                ?: error("Unknown LLM type: $value")
        }
    }
}
