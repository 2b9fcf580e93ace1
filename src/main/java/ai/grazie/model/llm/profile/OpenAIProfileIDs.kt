package ai.grazie.model.llm.profile

/** The AI service's profiles of OpenAI models that the indexing names (the ids follow the service's "openai-..." profile names). */
object OpenAIProfileIDs {
    object Embedding {
        val large: LLMProfileID = LLMProfileID("openai-embedding-large")
        val small: LLMProfileID = LLMProfileID("openai-embedding-small")
        val ada: LLMProfileID = LLMProfileID("openai-embedding-ada")
    }
}
