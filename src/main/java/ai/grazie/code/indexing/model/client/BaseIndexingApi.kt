package ai.grazie.code.indexing.model.client

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended

/** The indexing side that stores a snapshot with its cluster count before its data is sent. */
interface BaseIndexingApi {
    suspend fun storeSnapshot(indexDescriptor: IndexDescriptor, snapshot: SnapshotExtended, clusters: Long): Boolean
}
