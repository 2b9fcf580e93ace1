/*
 * Lists the supported embedding models with the id each is looked up by, the backend that serves
 * it and its input token limit. Each entry also carries its batching, dimension, normalization and
 * concurrency settings. Entries keep compute and retrieve batch sizes of 32 and 4096 maximum
 * dimensions unless they override them. fromId maps a requested or stored id back to an entry.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.code.indexing.model.profile.EmbarkLLMProfileIDs
import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * concurrentRequests stays null unless an entry sets it. normalized defaults to true, and only the
 * Alibaba and TEI entries set it to false.
 */
enum class EmbeddingModel(
    val id: String,
    private val source: EmbeddingModelSource,
    val maxInputTokens: Int,
    private val computeBatchSize: Int = 32,
    private val retrieveBatchSize: Int = 32,
    val maxDimensions: Int = 4096,
    private val normalized: Boolean = true,
    private val concurrentRequests: Int? = null,
) {
    /**
     * Its retrieveBatchSize of 1 is the only override of that default. Its 2560 dimensions are
     * what the default index descriptor uses.
     */
    Qwen3Medium(
        id = EmbarkLLMProfileIDs.Qwen3.medium.id,
        source = EmbeddingModelSource.EmbarkLlm,
        maxInputTokens = 32768,
        computeBatchSize = 32,
        retrieveBatchSize = 1,
        maxDimensions = 2560,
    ),

    OpenAILarge(
        id = OpenAIProfileIDs.Embedding.large.id,
        source = EmbeddingModelSource.GrazieLlm,
        maxInputTokens = 8191,
    ),

    OpenAISmall(
        id = OpenAIProfileIDs.Embedding.small.id,
        source = EmbeddingModelSource.GrazieLlm,
        maxInputTokens = 8191,
    ),

    OpenAIAda(
        id = OpenAIProfileIDs.Embedding.ada.id,
        source = EmbeddingModelSource.GrazieLlm,
        maxInputTokens = 8191,
    ),

    GteLarge(
        id = "thenlper/gte-large",
        source = EmbeddingModelSource.GrazieHosted,
        maxInputTokens = 8191,
        concurrentRequests = 2,
    ),

    IntellijSmall(
        id = "small",
        source = EmbeddingModelSource.Local,
        maxInputTokens = 256,
    ),

    LabSE(
        id = "sentence-transformers/LaBSE",
        source = EmbeddingModelSource.GrazieHosted,
        maxInputTokens = 8191,
        concurrentRequests = 2,
    ),

    MpNet(
        id = "sentence-transformers/multi-qa-mpnet-base-dot-v1",
        source = EmbeddingModelSource.GrazieHosted,
        maxInputTokens = 8191,
        concurrentRequests = 2,
    ),

    /**
     * Both Gemini entries send a single input per compute batch.
     */
    GeminiLarge(
        id = "gemini-embedding-exp-03-07",
        source = EmbeddingModelSource.Google,
        computeBatchSize = 1,
        maxInputTokens = 8191,
        normalized = true,
        concurrentRequests = 4,
    ),

    GeminiVertexLarge(
        id = "gemini-embedding-001",
        source = EmbeddingModelSource.Google,
        computeBatchSize = 1,
        maxInputTokens = 8191,
        normalized = true,
    ),

    /**
     * Overrides both the batch size, to 5, and the dimension cap, to 2048.
     */
    AlibabaQwen3(
        id = "text-embedding-v4",
        source = EmbeddingModelSource.Alibaba,
        maxInputTokens = 8191,
        computeBatchSize = 5,
        maxDimensions = 2048,
        normalized = false,
    ),

    /**
     * The three TEI entries differ only in id and maxDimensions (1024, 2560, 4096).
     */
    TeiQwen3Small(
        id = "Qwen/Qwen3-Embedding-0.6B",
        source = EmbeddingModelSource.TEI,
        maxInputTokens = 32000,
        computeBatchSize = 32,
        maxDimensions = 1024,
        normalized = false,
    ),

    TeiQwen3Medium(
        id = "Qwen/Qwen3-Embedding-4B",
        source = EmbeddingModelSource.TEI,
        maxInputTokens = 32000,
        computeBatchSize = 32,
        maxDimensions = 2560,
        normalized = false,
    ),

    TeiQwen3Large(
        id = "Qwen/Qwen3-Embedding-8B",
        source = EmbeddingModelSource.TEI,
        maxInputTokens = 32000,
        computeBatchSize = 32,
        maxDimensions = 4096,
        normalized = false,
    ),

    Mock(
        id = "mock",
        source = EmbeddingModelSource.Mock,
        maxInputTokens = 8191,
    ),

    MockSlow(
        id = "mock-slow",
        source = EmbeddingModelSource.Mock,
        maxInputTokens = 8191,
    ),
    ;

    companion object {
        /**
         * Matches ids exactly and returns the first entry in declaration order. An unmatched id
         * goes to badRequest with the id in its message.
         */
        fun fromId(id: String): EmbeddingModel = entries.firstOrNull { it.id == id }
            ?: badRequest("Unknown embedding model: $id")
    }
}
