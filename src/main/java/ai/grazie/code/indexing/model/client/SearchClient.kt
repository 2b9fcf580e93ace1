package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexAvailability
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.SnapshotMetadata

/** The index server's reading side: which indices a repository has, the descriptors of an alias and the completed snapshots of a descriptor. */
interface SearchClient {
    suspend fun getIndices(repository: String, indexAlias: IndexAlias?): List<IndexAvailability>

    suspend fun getIndexDescriptors(indexAlias: IndexAlias?, maxVersion: Int?): Set<IndexDescriptor>

    suspend fun getCompletedSnapshots(indexDescriptor: IndexDescriptor, repository: String): List<SnapshotMetadata>
}
