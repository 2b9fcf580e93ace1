package ai.grazie.code.indexing.model

/** The client the embedding provider computes embeddings through. */
interface IndexingLLMEmbeddingClient
