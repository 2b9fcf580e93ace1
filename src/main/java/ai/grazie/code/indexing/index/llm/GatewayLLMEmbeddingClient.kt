package ai.grazie.code.indexing.index.llm

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.model.IndexingLLMEmbeddingClient

/** Embedding client backed by the Grazie API Gateway. */
public class GatewayLLMEmbeddingClient(
    private val gatewayClient: SuspendableAPIGatewayClient,
) : IndexingLLMEmbeddingClient
