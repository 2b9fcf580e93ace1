package ai.grazie.code.indexing.client

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.EmbarkIndexingClientConfig
import ai.grazie.code.indexing.core.utils.CombinedIndexingClient
import ai.grazie.code.indexing.core.utils.CombinedSearchClient
import ai.grazie.code.indexing.index.config.IndexDescriptorVersionsClientConfig
import ai.grazie.code.indexing.index.indexingClient.InternalFileIndexingClient
import ai.grazie.code.indexing.index.indexingClient.InternalFileIndexingClientFactory
import ai.grazie.code.indexing.index.indexingClient.UnfurlConfiguration
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.ExperimentalIndices
import ai.grazie.code.indexing.model.IndexAlias
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.IndexScope
import ai.grazie.code.indexing.model.ProductionIndices
import ai.grazie.code.indexing.model.VectorPrecision
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.client.IndexingProgressListener
import ai.grazie.code.indexing.model.client.SearchClient
import ai.grazie.code.indexing.model.cluster.ClusterType
import ai.grazie.code.indexing.model.exceptions.IndexingProcessException
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.repository.RepositoryIdProvider
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.model.snapshot.SnapshotIndexerType
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.vcs.repository.JvmRepositoryIdProvider
import ai.grazie.model.llm.profile.OpenAIProfileIDs
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.UUID
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException

/**
The main entry point for clients who want to use Embark indexing locally for updating the index.
 */
class EmbarkIndexingClient(
    private var indexingClient: IndexingClient,
    private var searchClient: SearchClient,
    private val indexingClientConfig: EmbarkIndexingClientConfig,
    private val indexerType: SnapshotIndexerType,
    private val apiGatewayClient: SuspendableAPIGatewayClient?,
    private val indexAlias: IndexAlias,
    private val optimizationMode: OptimizationMode,
    private val unfurlConfig: UnfurlConfiguration?,
) {
    private val innerClientMutex = Mutex()
    /**
     * Holds the client of the most recent run. It is replaced only under innerClientMutex and is
     * read by cancelIndexing.
     */
    private var innerIndexingClient: InternalFileIndexingClient<Path>? = null
    /**
     * Read from the classpath at most once per instance. It stays null when the resource is
     * absent.
     */
    private val libraryVersion by lazy { detectLibraryVersion() }

    /**
    @param gatewayClient Allows to create a client for a local Embark indexing tool.

    You can create the `gatewayClient` as follows:
    ```kt
    APIGatewayBuilder.suspendable(
       httpClient = Http.Client("test_gateway"),
       serverUrl = server,
       auth = setJWT(<jwt>)
       )
   ```
    @param indexingClientConfig Indexing client config
    @param indexerType Type of the indexer, USER by default
    @param unfurlConfig configuration of symbol resolver
     */
    constructor(
        gatewayClient: SuspendableAPIGatewayClient,
        indexingClientConfig: EmbarkIndexingClientConfig,
        indexerType: SnapshotIndexerType = SnapshotIndexerType.USER,
        indexAlias: IndexAlias = ProductionIndices.CodeBlocks,
        optimizationMode: OptimizationMode = OptimizationMode.USER,
        unfurlConfig: UnfurlConfiguration? = null
    ) : this(
        indexingClient = CombinedIndexingClient(
            gatewayClient.serverUrl, gatewayClient.authType, gatewayClient.httpClient
        ),
        searchClient = CombinedSearchClient(
            gatewayClient.serverUrl, gatewayClient.authType, gatewayClient.httpClient
        ),
        indexingClientConfig = indexingClientConfig,
        indexerType = indexerType,
        apiGatewayClient = gatewayClient,
        indexAlias = indexAlias,
        optimizationMode = optimizationMode,
        unfurlConfig = unfurlConfig,
    )

    /** Cancels any running indexing and creates a new inner indexing client for the given snapshot **/
    private suspend fun initInnerClientForIndexing(snapshot: Snapshot): InternalFileIndexingClient<Path> =
        innerClientMutex.withLock {
            // Any run still going on the previous inner client is cancelled before it is replaced.
            // The mutex keeps two overlapping starts from both creating clients and leaving one of
            // them running unreferenced.
            innerIndexingClient?.cancelIndexing()
            createInnerClient(snapshot).also {
                innerIndexingClient = it
            }
        }

    private suspend fun createInnerClient(snapshot: Snapshot): InternalFileIndexingClient<Path> {
        // Resolved on every new inner client, so each indexing start queries the server's
        // descriptor list once.
        val indexDescriptor = getDefaultIndexDescriptor(indexAlias).let { resolveIndexDescriptor(it, searchClient) }
        logger.info { "Resolved index descriptor $indexDescriptor" }
        return InternalFileIndexingClientFactory.createIndexingClient(
            indexDescriptor = indexDescriptor,
            fileSystemProvider = indexingClientConfig.fileSystemProvider,
            documentProvider = indexingClientConfig.documentProvider,
            languageProvider = indexingClientConfig.languageProvider,
            editorIndexableElementProviderFactories = indexingClientConfig.indexableElementProviderFactories,
            indexingStats = IndexingStats(snapshot),
            indexingClient = indexingClient,
            searchClient = searchClient,
            apiGatewayClient = apiGatewayClient,
            optimizationMode = optimizationMode,
            unfurlConfig = unfurlConfig,
        )
    }

    /**
    Indexes a single project.

    @param projectDir Path to the root directory of the repository
    @param revision Git revision hash that you want to use for indexing. Defaults to the head commit.
    @param embWorkspaceProvider Provides Embark config file for multi-repo cases.
    If you are unsure whether you have a multi-repo case, pass `MonoRepositoryEmbWorkspaceProvider().getWorkspace(projectDir)`
    @param gitProviders git providers. For example, if you use the JVM implementation, you can pass `JvmGitProviders()` argument
    @param repositoryIdProvider A provider for the repository id.
    Defaults to `JvmRepositoryIdProvider(projectDir, gitProviders)`.
    @param indexProgressListener An optional listener for indexing progress.
     */
    suspend fun indexProject(
        projectDir: Path, revision: String?,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>,
        repositoryIdProvider: RepositoryIdProvider? = null,
        indexProgressListener: IndexingProgressListener? = null
    ) {
        // An explicit revision wins over the head commit. If there is neither, this throws before
        // any indexing starts, outside withErrorHandling, so no listener is told.
        val rev = revision
            ?: headCommitRevision(projectDir, gitProviders)
            ?: error("Could not find head revision for the project")
        // useGitDiff is always false on this public path.
        startProjectIndexing(
            projectDir,
            rev,
            embWorkspaceProvider,
            gitProviders,
            repositoryIdProvider,
            false,
            indexProgressListener
        )
    }

    companion object {

        private val logger = LoggerFactory.create(this::class)

        /**
         * Every supported scope shares one setup: the large OpenAI embedding with 3072 dimensions,
         * bit precision, the stable environment, the latest version and dir-level clustering.
         */
        fun defaultIndexDescriptor(scope: IndexScope) = IndexDescriptor(
            scope,
            OpenAIProfileIDs.Embedding.large.id,
            3072,
            VectorPrecision.Bit,
            IndexEnvironment.Stable,
            IndexDescriptor.Versions.LATEST,
            ClusterType.DirLevelBased,
        )

        fun generateTempRevision(): String {
            return "temp_${UUID.random().uuid}"
        }

        /**
         * Null when the providers report no head commit, for example a repository with no commits.
         */
        suspend fun headCommitRevision(projectDir: Path, gitProviders: EmbGitProviders<Path>): String? {
            val headCommit = gitProviders.headCommit(projectDir)
            return headCommit?.hash
        }

        /**
         * Reads "/version.txt" as UTF-8 and trims surrounding whitespace. Returns null if the
         * resource is missing.
         */
        fun detectLibraryVersion(): String? =
            EmbarkIndexingClient::class.java
                .getResourceAsStream("/version.txt")
                ?.use { String(it.readBytes(), Charsets.UTF_8).trim() }
    }


    /**
    Indexes a single project directory without using any Git operations.
     It treats the project as if there is no version control.

    @param projectDir Path to the root directory of the repository
    @param temporaryRevision Revision to use for the snapshot. Defaults to a generated temporary revision.
    @param embWorkspaceProvider Provides Embark config file for multi-repo cases.
    If you are unsure whether you have a multi-repo case, pass `MonoRepositoryEmbWorkspaceProvider().getWorkspace(projectDir)`
    @param indexProgressListener An optional listener for indexing progress.
    @param repositoryIdProvider A provider for the repository id.
    Defaults to `JvmRepositoryIdProvider(projectDir, gitProviders)`.
     */
    suspend fun indexDirectory(
        projectDir: Path, temporaryRevision: String?,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>,
        indexProgressListener: IndexingProgressListener? = null,
        repositoryIdProvider: RepositoryIdProvider? = null,
    ) {
        // Each call without an explicit revision gets a fresh "temp_<uuid>" value, so repeated
        // runs never share a snapshot revision.
        val tmpRevision = temporaryRevision ?: generateTempRevision()
        val repositoryProvider = repositoryIdProvider ?: JvmRepositoryIdProvider(projectDir, gitProviders)
        val repositoryId = repositoryProvider.repositoryId()
        // No branches, since this path performs no Git operations.
        val snapshotExt = SnapshotExtended(
            repositoryId = repositoryId,
            revision = tmpRevision,
            indexerType = indexerType,
            branches = emptySet(),
            libraryVersion = libraryVersion,
        )
        val snapshot = snapshotExt.asSnapshot()
        // The snapshot must exist first because the inner client's IndexingStats is built from it.
        // This call also cancels any earlier run.
        val innerIndexingClient = initInnerClientForIndexing(snapshot)
        // A reporter is built only when a listener is given. startProjectIndexing always builds
        // one, even for a null listener.
        val indexProgressReporter = indexProgressListener?.let {
            IndexingProgressReporter(it)
        }
        withErrorHandling(indexProgressReporter?.progressListener) {
            innerIndexingClient.indexProject(
                snapshot = snapshotExt,
                projectDir = projectDir,
                embWorkspaceProvider = embWorkspaceProvider,
                isGitProject = false,
                progressReporter = indexProgressReporter,
            )
        }
    }

    private suspend fun startProjectIndexing(
        projectPath: Path,
        gitRevisionHash: String,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>,
        repositoryIdProvider: RepositoryIdProvider?,
        useGitDiff: Boolean,
        indexProgressListener: IndexingProgressListener?
    ) {
        val repositoryProvider = repositoryIdProvider ?: JvmRepositoryIdProvider(projectPath, gitProviders)
        val branches = gitProviders.getBranches(projectPath, gitRevisionHash)
        val repositoryId = repositoryProvider.repositoryId()
        val snapshotExt = SnapshotExtended(
            repositoryId,
            gitRevisionHash,
            indexerType = indexerType,
            branches,
            libraryVersion = libraryVersion,
        )
        val snapshot = snapshotExt.asSnapshot()
        // The snapshot must exist first because the inner client's IndexingStats is built from it.
        // This call also cancels any earlier run.
        val innerIndexingClient = initInnerClientForIndexing(snapshot)
        val indexProgressReporter = IndexingProgressReporter(indexProgressListener)

        withErrorHandling(indexProgressReporter.progressListener) {
            innerIndexingClient.indexProject(
                snapshot = snapshotExt,
                projectDir = projectPath,
                embWorkspaceProvider = embWorkspaceProvider,
                isGitProject = true,
                gitProviders = gitProviders,
                progressReporter = indexProgressReporter,
                useGitDiff = useGitDiff
            )
        }
    }

    suspend fun withErrorHandling(
        progressListener: IndexingProgressListener?,
        block: suspend () -> Unit
    ) {
        // Cancellation always propagates to the caller. Other exceptions are wrapped in
        // IndexingProcessException and given to the listener, or rethrown when there is no listener.
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (progressListener == null) throw e
            progressListener.onError(IndexingProcessException("Indexing process failed", e))
        }
    }

    private fun getDefaultIndexDescriptor(indexAlias: IndexAlias) = when (indexAlias) {
        ProductionIndices.CodeBlocks -> IndexScope.CODE_BLOCKS
        ProductionIndices.Files -> IndexScope.FILENAMES
        ProductionIndices.Symbols -> IndexScope.SYMBOL_NAMES
        ExperimentalIndices.Commits -> IndexScope.COMMIT_MESSAGES_WITH_DIFF_AND_CODE_BLOCKS
        // Raptor maps to null, so the elvis below throws for it. Every other alias gets the
        // default descriptor for its scope.
        ExperimentalIndices.Raptor -> null
    }?.let(::defaultIndexDescriptor) ?: error("Index  ${indexAlias.id} is not supported in indexing client")

    private suspend fun resolveIndexDescriptor(
        indexDescriptor: IndexDescriptor,
        searchClient: SearchClient
    ): IndexDescriptor {
        // Checked before the network call to getIndexDescriptors.
        IndexDescriptorVersionsClientConfig.verifyIndexDescriptor(indexDescriptor)
        val availableIndexDescriptors = searchClient.getIndexDescriptors()
        // Matches by name only. If the server lists no descriptor with that name, the locally
        // built default is used unchanged.
        return availableIndexDescriptors.firstOrNull { it.name == indexDescriptor.name } ?: indexDescriptor
    }

    /**
    Cancels active indexing
    @return true, if the cancellation was successful or timed out, otherwise false
     */
    suspend fun cancelIndexing(): Boolean {
        // Returns false when no indexing has ever been started. After a run finishes, the last
        // inner client stays here and is still asked to cancel.
        val innerClient = innerIndexingClient ?: return false

        try {
            // NonCancellable lets cancellation reach the inner client even when the caller's
            // coroutine is itself being cancelled. withTimeout still applies inside it and caps
            // the wait at 5000 ms.
            val result = withContext(NonCancellable) {
                withTimeout(5000L) {
                    innerClient.cancelIndexing()
                }
            }
            return result
        } catch (e: TimeoutCancellationException) {
            logger.warning { "Cancellation operation timed out after 5000 ms" }
            // A timeout is reported as success (true), as the doc comment states, so callers
            // cannot tell a finished cancel from one that is still pending.
            return true
        } catch (e: Exception) {
            logger.error(e) { "Error while cancelling indexing" }
            return false
        }
    }
}
