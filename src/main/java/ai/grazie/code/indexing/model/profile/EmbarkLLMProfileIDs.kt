package ai.grazie.code.indexing.model.profile

import ai.grazie.model.llm.profile.LLMProfileID

/** The embedding models the indexing service hosts itself. */
object EmbarkLLMProfileIDs {
    object Qwen3 {
        val medium: LLMProfileID = LLMProfileID("qwen3-embedding-medium")
    }
}
