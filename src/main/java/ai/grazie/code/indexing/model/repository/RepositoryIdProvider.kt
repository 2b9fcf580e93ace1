package ai.grazie.code.indexing.model.repository

/** Names the repository a snapshot belongs to. */
interface RepositoryIdProvider {
    suspend fun repositoryId(): String
}
