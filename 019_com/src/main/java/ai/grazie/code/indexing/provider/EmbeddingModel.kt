/*
 * Catalogues the embedding models the indexer can use, each tied to its backend source, input
 * token limit and request tuning, and maps a configured id string back to its entry. Entries that
 * leave out batch size, dimension cap, normalization or concurrency fall back to the constructor
 * defaults. For example, OpenAILarge gets a batch of 32, a 4096 dimension cap and normalized
 * vectors.
 */
package ai.grazie.code.indexing.provider

import ai.grazie.model.cloud.exceptions.badRequest
import ai.grazie.model.llm.profile.OpenAIProfileIDs

/**
 * Only id and maxInputTokens are readable from outside; batch size, dimension cap, normalization
 * flag and concurrency stay private to the enum. A null concurrentRequests means the entry sets no
 * limit of its own.
 */
enum class EmbeddingModel(
    val id: String,
    private val source: EmbeddingModelSource,
    val maxInputTokens: Int,
    private val batchSize: Int = 32,
    private val maxDimensions: Int = 4096,
    private val normalized: Boolean = true,
    private val concurrentRequests: Int? = null
) {
    OpenAILarge(
        id = OpenAIProfileIDs.Embedding.large.id,
        source = EmbeddingModelSource.GrazieLlm,
        maxInputTokens = 8191
    ),
    OpenAISmall(
        id = OpenAIProfileIDs.Embedding.small.id,
        source = EmbeddingModelSource.GrazieLlm,
        maxInputTokens = 8191
    ),
    OpenAIAda(
        id = OpenAIProfileIDs.Embedding.ada.id,
        source = EmbeddingModelSource.GrazieLlm,
        maxInputTokens = 8191
    ),
    /**
     * The hosted entries and GeminiLarge set an explicit concurrentRequests value; the other
     * entries leave it null.
     */
    GteLarge(
        id = "thenlper/gte-large",
        source = EmbeddingModelSource.GrazieHosted,
        maxInputTokens = 8191,
        concurrentRequests = 2
    ),
    IntellijSmall(
        id = "small",
        source = EmbeddingModelSource.Local,
        maxInputTokens = 256
    ),
    LabSE(
        id = "sentence-transformers/LaBSE",
        source = EmbeddingModelSource.GrazieHosted,
        maxInputTokens = 8191,
        concurrentRequests = 2
    ),
    MpNet(
        id = "sentence-transformers/multi-qa-mpnet-base-dot-v1",
        source = EmbeddingModelSource.GrazieHosted,
        maxInputTokens = 8191,
        concurrentRequests = 2
    ),
    GeminiLarge(
        id = "gemini-embedding-exp-03-07",
        source = EmbeddingModelSource.Google,
        maxInputTokens = 8191,
        batchSize = 1,
        normalized = true,
        concurrentRequests = 4
    ),
    GeminiVertexLarge(
        id = "gemini-embedding-001",
        source = EmbeddingModelSource.Google,
        maxInputTokens = 8191,
        batchSize = 1,
        normalized = true
    ),

    /**
     * From here on, the entries declare unnormalized vectors. Every entry except Qwen3Large also
     * caps dimensions below the 4096 default: 2048, 1024 and 2560.
     */
    AlibabaQwen3(
        id = "text-embedding-v4",
        source = EmbeddingModelSource.Alibaba,
        maxInputTokens = 8191,
        batchSize = 5,
        maxDimensions = 2048,
        normalized = false,
    ),
    Qwen3Small(
        id = "Qwen/Qwen3-Embedding-0.6B",
        source = EmbeddingModelSource.TEI,
        maxInputTokens = 32_000,
        batchSize = 32,
        maxDimensions = 1024,
        normalized = false,
    ),
    Qwen3Medium(
        id = "Qwen/Qwen3-Embedding-4B",
        source = EmbeddingModelSource.TEI,
        maxInputTokens = 32_000,
        batchSize = 32,
        maxDimensions = 2560,
        normalized = false,
    ),
    Qwen3Large(
        id = "Qwen/Qwen3-Embedding-8B",
        source = EmbeddingModelSource.TEI,
        maxInputTokens = 32_000,
        batchSize = 32,
        maxDimensions = 4096,
        normalized = false,
    ),
    Mock(
        id = "mock",
        source = EmbeddingModelSource.Mock,
        maxInputTokens = 8191
    ),
    MockSlow(
        id = "mock-slow",
        source = EmbeddingModelSource.Mock,
        maxInputTokens = 8191
    );

    companion object {
        /**
         * Matches each entry's id exactly, in declaration order, so the first match wins. An id
         * that matches no entry ends in badRequest rather than returning null.
         */
        fun fromId(id: String): EmbeddingModel {
            return entries.find { it.id == id }
                ?: badRequest("Unknown embedding model: $id")
        }
    }
}
