/*
 * Talks to an indexing server over HTTP for snapshots, commits, file clusters, chunks and tree
 * nodes. Each method builds a typed IndexingAPI request from the index descriptor and snapshot,
 * sends it through the inherited sendAndGet, parses the body with JSON.Default and hands back one
 * field of the reply. Requests are encoded with the constructor's json, but responses are always
 * decoded with JSON.Default. Most calls retry through IndexingClientUtils.backoff.
 * awaitSnapshotCompleteness has its own exponential retry loop that keeps polling until the server
 * reports the snapshot complete.
 */
package ai.grazie.api.gateway.client.indexing

import ai.grazie.client.common.SuspendableHTTPClient
import ai.grazie.client.common.cloud.SuspendableCloudClient
import ai.grazie.client.common.logging.AnnotationLogger
import ai.grazie.client.common.retry.ClientRetryStrategy
import ai.grazie.client.common.retry.restfulRetryOn
import ai.grazie.client.common.retry.withHttpBackoff
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.cluster.FileClusterDTO
import ai.grazie.code.indexing.model.cluster.StoreClustersResult
import ai.grazie.code.indexing.model.commit.CommitItemToIndex
import ai.grazie.code.indexing.model.index.ItemToIndex
import ai.grazie.code.indexing.model.index.StoredIndex
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotProcessedInfo
import ai.grazie.code.indexing.model.snapshot.SnapshotSizeInfo
import ai.grazie.indexing.server.api.IndexingAPI
import ai.grazie.model.cloud.AuthType
import ai.grazie.model.cloud.paging.IterablePage
import ai.grazie.model.cloud.paging.IterableWithNext
import ai.grazie.utils.json.JSON
import ai.grazie.utils.mpp.time.Duration

class ExperimentalIndexingAPIClient(
    server: String,
    authType: AuthType,
    httpClient: SuspendableHTTPClient,
    json: JSON,
    annotationLogger: AnnotationLogger
) : SuspendableCloudClient(server, authType, httpClient, json), IndexingClient {
    /**
     * Public and reassignable, unlike the other constructor arguments, which go only to the
     * superclass.
     */
    var annotationLogger: AnnotationLogger = annotationLogger

    override suspend fun indexCommitChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        data: List<CommitItemToIndex>
    ): StoredIndex = IndexingClientUtils.backoff {
        val request = IndexingAPI.Commit.IndexCommitChunks.Request(snapshot, data, indexDescriptor)
        // The `!!` turns a reply without a body into a NullPointerException raised inside the
        // backoff block.
        val response = JSON.Default.parse(
            IndexingAPI.Commit.IndexCommitChunks.Response.serializer(),
            sendAndGet(IndexingAPI.Commit.IndexCommitChunks, json, request).content!!
        )
        // Only vectorFetchingTime and chunkSample are copied into the returned StoredIndex; any
        // other response fields are dropped.
        response.let {
            StoredIndex(
                vectorFetchingTime = it.vectorFetchingTime,
                chunkSample = it.chunkSample,
            )
        }
    }

    override suspend fun storeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: SnapshotExtended,
        clusters: Long,
        snapshotSizeInfo: SnapshotSizeInfo?,
    ): Boolean = IndexingClientUtils.backoff {
        val request = IndexingAPI.Snapshots.StoreSnapshot.Request(snapshot, clusters, indexDescriptor, snapshotSizeInfo)
        val response = JSON.Default.parse(
            IndexingAPI.Snapshots.StoreSnapshot.Response.serializer(),
            sendAndGet(IndexingAPI.Snapshots.StoreSnapshot, json, request).content!!
        )
        // The caller gets just the server's shouldProcess flag, and nothing else from the response
        // is kept.
        response.shouldProcess
    }

    override suspend fun finalizeSnapshot(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        snapshotProcessedInfo: SnapshotProcessedInfo?,
    ) {
        // The request is built once, outside the retry block, so every attempt resends the same
        // object.
        val request = IndexingAPI.Snapshots.FinalizeSnapshot.Request(snapshot, indexDescriptor, snapshotProcessedInfo)
        IndexingClientUtils.backoff {
            // The body is never read, so unlike the parsing methods this call does not need
            // content to be present.
            sendAndGet(IndexingAPI.Snapshots.FinalizeSnapshot, json, request)
        }
    }

    // Polls the server; an incomplete snapshot throws RetryException so that the backoff tries again.
    override suspend fun awaitSnapshotCompleteness(indexDescriptor: IndexDescriptor, snapshot: Snapshot) = withHttpBackoff(
        strategy = ClientRetryStrategy.exponential(
            initialInterval = Duration.millis(100),
            jitter = Duration.ZERO,
            maxInterval = Duration.seconds(10),
        ),
        maxAttempts = 400,
        retryOn = { it.restfulRetryOn() || it is RetryException }
    ) {
        // Delays start at 100 ms, grow exponentially with no jitter and are capped at 10 s, for at
        // most 400 attempts; HTTP errors accepted by restfulRetryOn are retried as well as
        // incomplete replies.
        val request = IndexingAPI.Snapshots.AwaitSnapshotCompleteness.Request(snapshot, indexDescriptor)
        val response = JSON.Default.parse(
            IndexingAPI.Snapshots.AwaitSnapshotCompleteness.Response.serializer(),
            sendAndGet(IndexingAPI.Snapshots.AwaitSnapshotCompleteness, json, request).content!!
        )
        // Returning normally is the only way out of the polling loop before attempts run out, and
        // that needs isComplete to be true.
        if (!response.isComplete) {
            throw RetryException()
        }
    }

    /**
     * Carries no message or data; it exists only so the retryOn predicate above can tell "not
     * complete yet" apart from other failures.
     */
    private class RetryException : Exception()

    override suspend fun storeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>,
    ): StoreClustersResult = IndexingClientUtils.backoff {
        /**
         * Here the request is created inside the backoff block, so it is rebuilt from the same
         * arguments on each attempt.
         */
        val request = IndexingAPI.Clusters.StoreClusters.Request(snapshot, clusters, indexDescriptor)
        val response = JSON.Default.parse(
            IndexingAPI.Clusters.StoreClusters.Response.serializer(),
            sendAndGet(IndexingAPI.Clusters.StoreClusters, json, request).content!!
        )
        /**
         * Only the storeClustersResult field of the reply is returned.
         */
        response.storeClustersResult
    }

    override suspend fun finalizeClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusters: Set<FileClusterDTO>
    ) {
        IndexingClientUtils.backoff {
            // As with finalizeSnapshot, the reply body is ignored and the method returns Unit once
            // a send succeeds.
            val request = IndexingAPI.Clusters.FinalizeClusters.Request(snapshot, clusters, indexDescriptor)
            sendAndGet(IndexingAPI.Clusters.FinalizeClusters, json, request)
        }
    }

    override suspend fun indexChunks(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        clusterId: String,
        data: List<ItemToIndex>,
    ): StoredIndex = IndexingClientUtils.backoff {
        // Unlike indexCommitChunks, this request also carries the clusterId, and it is built
        // inline within the sendAndGet call.
        val response =
            JSON.Default.parse(
                IndexingAPI.Index.IndexChunks.Response.serializer(),
                sendAndGet(
                    IndexingAPI.Index.IndexChunks,
                    json,
                    IndexingAPI.Index.IndexChunks.Request(snapshot, clusterId, data, indexDescriptor),
                ).content!!
            )
        // The same two-field mapping as indexCommitChunks, so both index paths return StoredIndex
        // values of the same shape.
        response.let {
            StoredIndex(
                vectorFetchingTime = it.vectorFetchingTime,
                chunkSample = it.chunkSample,
            )
        }
    }

    override suspend fun reuseCommits(indexDescriptor: IndexDescriptor, snapshot: Snapshot, commitShas: List<String>): Set<String> {
        // An empty SHA list returns at once, with no request and no retry loop.
        if (commitShas.isEmpty()) return emptySet()
        return IndexingClientUtils.backoff {
            val response = JSON.Default.parse(
                IndexingAPI.Commit.ReuseCommits.Response.serializer(),
                sendAndGet(
                    IndexingAPI.Commit.ReuseCommits,
                    json,
                    IndexingAPI.Commit.ReuseCommits.Request(indexDescriptor, snapshot, commitShas)
                ).content!!
            )
            // The result is the server's notReused set, taken as is.
            response.notReused
        }
    }

    override suspend fun fetchRaptorNodes(indexDescriptor: IndexDescriptor, snapshot: Snapshot, paths: List<RaptorNodePath>): List<RaptorNode> {
        // With no paths to fetch, an empty list comes back without contacting the server.
        if (paths.isEmpty()) return emptyList()
        return IndexingClientUtils.backoff {
            val response = JSON.Default.parse(
                IndexingAPI.Raptor.FetchRaptorNode.Response.serializer(),
                sendAndGet(
                    IndexingAPI.Raptor.FetchRaptorNode,
                    json,
                    IndexingAPI.Raptor.FetchRaptorNode.Request(indexDescriptor, snapshot, paths)
                ).content!!
            )
            // The nodes are returned in the order the server lists them.
            response.nodes
        }
    }

    override suspend fun storeRaptorNodes(indexDescriptor: IndexDescriptor, snapshot: Snapshot, nodes: List<RaptorNode>, buildVectors: Boolean): List<RaptorNode> {
        // An empty node list skips the request entirely, whatever the value of buildVectors.
        if (nodes.isEmpty()) return emptyList()
        return IndexingClientUtils.backoff {
            val response = JSON.Default.parse(
                IndexingAPI.Raptor.StoreRaptorNode.Response.serializer(),
                sendAndGet(
                    IndexingAPI.Raptor.StoreRaptorNode,
                    json,
                    IndexingAPI.Raptor.StoreRaptorNode.Request(indexDescriptor, snapshot, nodes, buildVectors)
                ).content!!
            )
            // The server echoes back a node list, and that list is returned rather than the nodes
            // passed in.
            response.nodes
        }
    }

    /**
     * There is no empty-input shortcut here, so an empty clusterIds set still costs one round
     * trip.
     */
    override suspend fun reuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusterIds: Set<String>) =
        IndexingClientUtils.backoff {
            val response = JSON.Default.parse(
                IndexingAPI.Clusters.ReuseClusters.Response.serializer(),
                sendAndGet(
                    IndexingAPI.Clusters.ReuseClusters,
                    json,
                    IndexingAPI.Clusters.ReuseClusters.Request(indexDescriptor, snapshot, oldRevision, clusterIds)
                ).content!!
            )
            response.notReused
        }

    /**
     * Sends the full FileClusterDTO set rather than bare IDs, but like reuseClusters returns only
     * notReused.
     */
    override suspend fun tryReuseClusters(indexDescriptor: IndexDescriptor, snapshot: Snapshot, oldRevision: String, clusters: Set<FileClusterDTO>) =
        IndexingClientUtils.backoff {
            val response = JSON.Default.parse(
                IndexingAPI.Clusters.TryReuseClusters.Response.serializer(),
                sendAndGet(
                    IndexingAPI.Clusters.TryReuseClusters,
                    json,
                    IndexingAPI.Clusters.TryReuseClusters.Request(indexDescriptor, snapshot, oldRevision, clusters)
                ).content!!
            )
            response.notReused
        }

    /**
     * Fetches a single page per call; the caller follows the returned IterableWithNext to ask for
     * further pages.
     */
    override suspend fun getClusters(
        indexDescriptor: IndexDescriptor,
        snapshot: Snapshot,
        page: IterablePage<FileClusterDTO>,
    ): IterableWithNext<FileClusterDTO> = IndexingClientUtils.backoff {
        val response =
            JSON.Default.parse(
                IndexingAPI.Clusters.GetClusters.Response.serializer(),
                sendAndGet(
                    IndexingAPI.Clusters.GetClusters,
                    json,
                    IndexingAPI.Clusters.GetClusters.Request(indexDescriptor, snapshot, page)
                ).content!!
            )
        // Only the clusters field is returned, and each call's retries cover just this one page.
        response.clusters
    }
}
