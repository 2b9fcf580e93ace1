package ai.grazie.code.indexing.model.client

/**
 * Public stable interface for search clients
 */
public interface StableSearchClient
