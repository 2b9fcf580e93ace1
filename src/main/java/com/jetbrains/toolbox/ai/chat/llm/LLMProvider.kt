/*
 * Holds an LLM provider by display name; data-class equality compares that name, so
 * fromString("OpenAI") equals OpenAI, null gives Unknown, and other text gives a new provider.
 */
package com.jetbrains.toolbox.ai.chat.llm

import kotlinx.serialization.Serializable

@Serializable
data class LLMProvider(
    val display: String,
) {
    companion object {
        val OpenAI: LLMProvider = LLMProvider("OpenAI")
        val Anthropic: LLMProvider = LLMProvider("Anthropic")
        val Google: LLMProvider = LLMProvider("Google")
        val Unknown: LLMProvider = LLMProvider("Unknown")

        fun fromString(value: String?): LLMProvider {
            return if (value != null) {
                LLMProvider(value)
            } else {
                Unknown
            }
        }
    }
}
