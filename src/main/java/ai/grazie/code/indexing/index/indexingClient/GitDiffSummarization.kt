/*
 * Turns a commit diff into a prose summary by sending it with a fixed instruction prompt through
 * the LLM gateway and joining the streamed text. The gateway client is injected after construction
 * and must be set before summarizeDiff runs.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatSystemMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.GoogleProfileIDs
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.LoggerFactory
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

class GitDiffSummarization {
    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var gatewayClient: SuspendableAPIGatewayClient

    companion object {
        private val logger = LoggerFactory.create("GitDiffSummarization")
    }

    /**
     * The prompt goes in as the system message and the whole diff as the user message, at
     * temperature 0, with no size limit or splitting applied to the diff.
     */
    fun summarizeDiff(diff: String): String {
        val diffSummarizationPrompt = """
                You are a senior software engineer reviewing a commit.

                Task: Summarize the following commit diff into a concise, high-level description.
                Focus on **purpose and intent**, not line-by-line details.

                Requirements:
                - Begin with a 2–3 sentence summary of what this commit accomplishes.
                - Organize details under categories: 
                  *Features / Enhancements*, *Bug Fixes*, *Refactoring / Cleanup*, *Dependency Updates*, *Other*.
                - Mention key files or modules touched if relevant.

                Commit diff:
            """.trimIndent()

        // runBlocking holds the calling thread until the full stream has been collected.
        val rawLlmResponse = runBlocking {
            gatewayClient
                .llm()
                .v8()
                .chat(
                    LLMPromptID("EmbArk Git Diff Summarization Prompt"),
                    GoogleProfileIDs.Chat.geminiFlashLite2_5,
                    LLMChat(
                        LLMChatSystemMessage(diffSummarizationPrompt),
                        LLMChatUserMessage(diff)
                    ),
                    Attributes().put(LLMParameters.temperature, Attributes.Value.Double(0.0))
                )
                .toList()
        }
        // Text chunks are joined in stream order; the free-form result is returned unchanged.
        val jsonString = rawLlmResponse
            .filterIsInstance<LLMStreamText>()
            .joinToString(separator = "") { it.content }

        // Logs the size change, for example a 12000-character diff summarized into 900 characters.
        logger.info { "[LLM summarization] Summarized diff from ${diff.length} to ${jsonString.length} characters" }

        return jsonString
    }
}
