package ai.grazie.model.llm.profile

/** The AI service's profiles of Google models that the indexing names (the ids follow the service's "google-chat-gemini-..." profile names). */
object GoogleProfileIDs {
    object Chat {
        val geminiFlash2_5: LLMProfileID = LLMProfileID("google-chat-gemini-flash-2.5")
        val geminiFlashLite2_5: LLMProfileID = LLMProfileID("google-chat-gemini-flash-lite-2.5")
    }
}
