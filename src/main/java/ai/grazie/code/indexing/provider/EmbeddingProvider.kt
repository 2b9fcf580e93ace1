/*
 * Empty marker type that AiProvidersFactory returns for embedding providers.
 */
package ai.grazie.code.indexing.provider

interface EmbeddingProvider
