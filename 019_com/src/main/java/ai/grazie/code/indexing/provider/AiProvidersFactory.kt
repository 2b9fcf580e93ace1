package ai.grazie.code.indexing.provider

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.model.IndexingLLMEmbeddingClient

/**
 * AI providers factory
 */
interface AiProvidersFactory {
    /** Creates an embedding provider backed by the given embedding client */
    fun createEmbeddingProvider(client: IndexingLLMEmbeddingClient): EmbeddingProvider

    /** Creates an LLM executor backed by the given gateway client */
    fun createLlmExecutor(
        client: SuspendableAPIGatewayClient,
        modelProfile: String?
    ): LLMExecutor
}
