/*
 * Indexes a project with a Raptor first pass and, when a second-pass descriptor exists, a
 * follow-up second pass. Each pass stores the snapshot under its own descriptor, runs only if the
 * server accepts it, then finalizes that snapshot. raptorConfig gives each pass its own execution
 * config, which wraps git-aware local files and the chunk providers built from the injected
 * factories. The progress reporter is reset at the start and marked finished on every path out of
 * indexProject. Cancellation is not supported.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.api.gateway.client.SuspendableAPIGatewayClient
import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbLanguageProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.chunk.IndexableElementProvider
import ai.grazie.code.indexing.chunk.IndexableElementProviderFactory
import ai.grazie.code.indexing.chunk.indexableElementProviders
import ai.grazie.code.indexing.index.indexingClient.InternalFileIndexingClient
import ai.grazie.code.indexing.index.progess.IndexingProgressReporter
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.IndexEnvironment
import ai.grazie.code.indexing.model.client.IndexingClient
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.model.snapshot.SnapshotExtended
import ai.grazie.code.indexing.provider.AiProvidersFactory
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesDocumentProvider
import ai.grazie.code.indexing.vcs.localChanges.GitLocalFilesProviderBuilder
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path

/**
 * The constructor dependencies are shared by both passes; only the descriptor and the git-derived
 * providers differ between the configs built for each pass.
 */
class RaptorInternalFileIndexingClient(
    private val indexingClient: IndexingClient,
    private val apiGatewayClient: SuspendableAPIGatewayClient,
    private val grazieProviders: AiProvidersFactory,
    private val indexDescriptor: IndexDescriptor,
    private val fileReadProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, Path>,
    private val languageProvider: EmbLanguageProvider<Path>,
    private val indexableElementProviderFactories: List<IndexableElementProviderFactory>
) : InternalFileIndexingClient<Path> {

    /**
     * Both descriptors are derived once, at construction, from the single descriptor passed in.
     */
    private val firstPassDescriptor = RaptorDescriptorUtils.firstPass(indexDescriptor)
    /**
     * A null result makes indexProject stop after the first pass.
     */
    private val secondPassDescriptor = RaptorDescriptorUtils.secondPassOrNull(indexDescriptor)

    override suspend fun indexProject(
        snapshotExt: SnapshotExtended,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        isGitEnabled: Boolean,
        gitProviders: EmbGitProviders<Path>?,
        progressReporter: IndexingProgressReporter?,
        useGitDiff: Boolean
    ) {
        // The reset happens before either pass runs.
        progressReporter?.reset()
        val snapshot = snapshotExt.asSnapshot()
        // One filter instance serves both passes and is printed in each pass's completion log.
        val raptorPathFilter = CombinedRaptorPathFilter(
            RegexRaptorPathFilter()
        )
        // The server's boolean reply decides whether this pass runs. On false, the pass is neither
        // run nor finalized, yet the second pass is still attempted.
        val storeResult = indexingClient.storeSnapshot(firstPassDescriptor, snapshotExt, 0L, null)
        if (storeResult) {
            val config = raptorConfig(firstPassDescriptor, snapshot, projectDir, embWorkspaceProvider, gitProviders, isGitEnabled)

            // The last argument is true exactly when no second pass is configured.
            RaptorFirstPassBottomUp(config, raptorPathFilter, secondPassDescriptor == null).run()
            indexingClient.finalizeSnapshot(firstPassDescriptor, snapshot)
            logger.info { "[$snapshot] IndexProject for ${firstPassDescriptor.name} finished, filter: $raptorPathFilter" }
        } else {
            logger.info { "[$snapshot] Skipping first pass indexing due to reply from server" }
        }
        // This is the single-pass exit. indexingFinished is reported here even if the first pass
        // was skipped.
        if (secondPassDescriptor == null) {
            progressReporter?.indexingFinished()
            return
        }
        // The second pass goes through the same store, run and finalize sequence, under its own
        // descriptor.
        val storeResult2 = indexingClient.storeSnapshot(secondPassDescriptor, snapshotExt, 0L, null)
        if (storeResult2) {
            val config = raptorConfig(secondPassDescriptor, snapshot, projectDir, embWorkspaceProvider, gitProviders, isGitEnabled)

            // The second pass is given the first-pass descriptor. Its last flag is true only when
            // the second-pass descriptor equals the descriptor given to the constructor.
            RaptorSecondPassTopToBottom(config, firstPassDescriptor, raptorPathFilter, secondPassDescriptor == indexDescriptor).run()
            indexingClient.finalizeSnapshot(secondPassDescriptor, snapshot)
            logger.info { "[$snapshot] 2) IndexProject for ${secondPassDescriptor.name} finished, filter: $raptorPathFilter" }
            progressReporter?.indexingFinished()
        } else {
            logger.info { "[$snapshot] Skipping second pass indexing due to reply from server" }
            progressReporter?.indexingFinished()
        }
    }

    /**
     * Called once per pass, so each pass gets a freshly built git local-files provider and
     * chunk-provider list. The git provider is pinned to the snapshot's revision.
     */
    suspend fun raptorConfig(
        descriptor: IndexDescriptor,
        snapshot: Snapshot,
        projectDir: Path,
        embWorkspaceProvider: EmbWorkspaceProvider<Path>,
        gitProviders: EmbGitProviders<Path>?,
        isGitEnabled: Boolean
    ): RaptorExecutionConfig {
        val gitLocalFilesProvider = GitLocalFilesProviderBuilder.buildProvider(
            projectDir,
            isGitEnabled,
            fileReadProvider,
            documentProvider,
            gitProviders,
            snapshot.rev,
            null
        )
        // The chunk providers read documents through the git-aware provider built just above.
        val chunkProviders = buildCodeElementProviders(
            documentProvider,
            gitLocalFilesProvider
        )
        // useAIGeneratedIndex is true only when the descriptor's environment is
        // IndexEnvironment.Benchmark.
        return RaptorExecutionConfigImpl(
            indexingClient,
            apiGatewayClient,
            descriptor,
            snapshot = snapshot,
            projectRoot = projectDir,
            embWorkspaceProvider,
            fileReadProvider = fileReadProvider,
            chunkProviders = chunkProviders,
            grazieProviders = grazieProviders,
            useAIGeneratedIndex = descriptor.env is IndexEnvironment.Benchmark,
        )
    }


    private fun buildCodeElementProviders(
        documentProvider: EmbDocumentProvider<Path, Path>,
        gitLocalFilesProvider: GitLocalFilesProvider<Path>?,
    ): List<IndexableElementProvider<Path>> {

        // The git local-files provider may be null, and it is passed through unchanged.
        val localWorkspaceDocumentProvider = GitLocalFilesDocumentProvider(documentProvider, gitLocalFilesProvider)

        // Every injected factory is combined with the same language, document and file-read
        // providers.
        return indexableElementProviders(
            indexableElementProviderFactories,
            languageProvider,
            localWorkspaceDocumentProvider,
            fileReadProvider,
        )
    }

    /**
     * This always logs an error and returns false, so a running indexProject call cannot be
     * stopped through this client.
     */
    override fun cancelIndexing(): Boolean {
        logger.error { "Raptor indexing is not cancellable" }
        return false
    }

    companion object {
        val logger: MPPLogger = LoggerFactory.create(this::class)
    }
}
