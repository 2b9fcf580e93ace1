/*
 * Holds an LLM answer together with its prompt text, prompt type and elapsed time.
 */
package ai.grazie.code.indexing.provider

data class AnswerWithPrompt(
    val answer: String,
    val promptText: String,
    val promptType: String,
    val timeSpent: Long
)
