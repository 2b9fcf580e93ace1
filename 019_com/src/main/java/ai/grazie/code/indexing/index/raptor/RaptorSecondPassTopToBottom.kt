/*
 * Rewrites a project's first-pass RAPTOR summaries from the top down. Starting at the project
 * root, each directory and file node is fetched from the first-pass index, resummarized by the LLM
 * with its parent's summary as context, and stored in the current index. indexDirectoryFromTop
 * recurses through the tree. It handles all subdirectories concurrently before any files, and
 * skips paths the current index already holds, so those are not redone. loadDependencyNodes
 * supplies the first-pass node for each child and synthesizes one when the first pass has none. A
 * failed summary throws, which cancels the whole coroutineScope opened by run.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.model.raptor.RaptorNodePath
import ai.grazie.code.indexing.provider.AnswerWithPrompt
import ai.grazie.code.indexing.types.IndexableChunk
import ai.grazie.code.indexing.types.JVMNamedFile
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isDirectory
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.relativeTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Unqualified members such as apiClient, llmExecutor, parser, projectDir and snapshot come from
 * config through delegation. buildVectors is forwarded as the vectors flag of every
 * storeRaptorNodes call.
 */
public class RaptorSecondPassTopToBottom(
    private val config: RaptorExecutionConfig,
    private val firstPassDescriptor: IndexDescriptor,
    private val filter: RaptorPathFilter,
    public val buildVectors: Boolean,
) : RaptorExecutionConfig by config {
    /**
     * Only used to give a fresh summary to files that have no first-pass node.
     */
    private val subtreeSummarization = SubtreeSummarization(config)
    /**
     * Gates the per-chunk resummarizing step that follows a file's own resummary.
     */
    private var resummarizeChunkEnabled = false

    public suspend fun run(): Unit = coroutineScope {
        // The root is addressed as projectDir relative to itself, the same way every other node
        // path is made relative to projectDir.
        val rootNodePath = projectDir.relativeTo(projectDir).toString()
        // No fallback is passed, so a root missing from the first pass is not synthesized, and run
        // fails here.
        val rootNode = loadDependencyNodes(listOf(RaptorNodePath.directory(rootNodePath))).firstOrNull()
                ?: error("Cannot find the root node with path=$rootNodePath")

        // The root gets a null parent, so its own summary is never rewritten. Only its descendants
        // are.
        indexDirectoryFromTop(projectDir, rootNode, null)
    }

    /**
     * Declared on CoroutineScope so that async can launch the child walks in the caller's scope.
     * An exception in any child cancels its siblings.
     */
    public suspend fun CoroutineScope.indexDirectoryFromTop(
        currentPath: Path,
        previousPassNode: RaptorNode,
        parent: RaptorNode?,
    ) {
        logger.info { "indexDirectoryFromTop $currentPath dependNode=$previousPassNode parent=$parent" }

        val type = filter.shouldIndex(currentPath)
        // AsTree is matched by type and None by equality. Either one drops the path and its whole
        // subtree.
        if (type is RaptorSubtreeSummaryType.AsTree || type == RaptorSubtreeSummaryType.None) {
            logger.info { "[$snapshot] Skip $currentPath because it is excluded by filter" }
            return
        }

        if (!Files.isDirectory(currentPath)) {
            if (Files.isRegularFile(currentPath)) {
                // A file is always reached from a directory, so a null parent here means the file
                // was passed in as the root.
                val parent = checkNotNull(parent) { "parent node is not passed through" }
                val resummarizedCurrent = resummarizeFileOrDirectory(currentPath, parent, previousPassNode)
                apiClient.storeRaptorNodes(
                    indexDescriptor,
                    snapshot,
                    listOf(RaptorNode.file(currentPath.relativeTo(projectDir).toString(), resummarizedCurrent)),
                    vectors = buildVectors,
                )

                if (!resummarizeChunkEnabled) {
                    logger.info { "Skip resummarizing chunks for $currentPath because it's disabled" }
                    return
                }

                // Chunk prompts receive the file's new summary as their context, with the parent's
                // path.
                val parentNode = parent.copy(summary = resummarizedCurrent)
                val fileChunks = parser.extractCodeChunks(JVMNamedFile(currentPath), projectDir)

                fileChunks.map { chunk ->
                    // start indexing chunks in parallel
                    async {
                        // Chunks that are not IndexableChunk are passed over. Each IndexableChunk
                        // gets its own concurrent LLM call.
                        if (chunk is IndexableChunk) {
                            resummarizeChunk(chunk, parentNode)
                        }
                    }
                }.awaitAll()

                return
            }

            logger.info { "[$snapshot] Skip $currentPath because it is not a directory or a file" }

            // For example, a broken link is neither a directory nor a regular file. It is logged
            // and then aborts the walk with an IllegalStateException.
            error("Unexpected file type: $currentPath")
        }

        val fileList = fileReadProvider.list(currentPath)

        val subdirectories = fileList
            .filter {
                fileReadProvider.isDirectory(it) &&
                        !embWorkspaceProvider.isExcluded(it) &&
                        filterDirectory(it, projectDir)
            }

        // These are looked up in the current index, not the first pass. A subdirectory already
        // stored there is not walked again.
        val alreadyIndexedDirectories = apiClient.fetchRaptorNodes(
            indexDescriptor,
            snapshot,
            subdirectories.map { RaptorNodePath.directory(it.relativeTo(projectDir).toString()) },
        )
        logger.info { "Already indexed subdirectories:\n${alreadyIndexedDirectories.map { it.path }} out of $subdirectories" }

        // Directory nodes must be whole-directory nodes with no start offset. Otherwise require
        // throws IllegalArgumentException.
        require(alreadyIndexedDirectories.all { it.path.startOffset == null })
        val notIndexedDirectories = subdirectories.map { it.relativeTo(projectDir).toString() } -
                alreadyIndexedDirectories.map { it.path.path }

        // take dependency and resummarize
        val subdirectoriesWithDependNode = loadDependencyNodes(
            notIndexedDirectories.map { RaptorNodePath.directory(it) },
            previousPassNode,
        )

        val files = fileReadProvider.list(currentPath)
            .filter {
                fileReadProvider.isFile(it) &&
                        !embWorkspaceProvider.isExcluded(it) &&
                        filterFile(it)
            }
            .mapNotNull {
                // A name like ".gitignore" has a blank nameWithoutExtension, so such files are
                // dropped.
                if (it.nameWithoutExtension.isBlank()) return@mapNotNull null

                JVMNamedFile(it)
            }

        // This collapses chains of single folders. If a holds only b, and b is not yet indexed, a
        // is not resummarized, and b is walked with a's parent. The size-1 check on the dependency
        // list fails when b was already indexed, because it was subtracted above.
        if (subdirectories.size == 1 && subdirectoriesWithDependNode.size == 1 && files.isEmpty()) {
            logger.info { "[$snapshot] Skip $currentPath because it contains only one subfolder and no files" }
            return indexDirectoryFromTop(
                subdirectories.first(),
                subdirectoriesWithDependNode.first(),
                parent,
            )
        }

        if (subdirectories.isEmpty() && files.isEmpty()) {
            logger.info { "[$snapshot] Skip $currentPath no directories and no files" }
            return
        }

        // The new summary is stored under the first-pass node's own path and fields, with only the
        // summary replaced.
        if (parent != null) {
            val resummarizedCurrent = resummarizeFileOrDirectory(currentPath, parent, previousPassNode)
            apiClient.storeRaptorNodes(
                indexDescriptor,
                snapshot,
                listOf(previousPassNode.copy(summary = resummarizedCurrent)),
                vectors = buildVectors,
            )
        }

        // Each node is walked at its own path. Children get the current
        // first-pass node as parent, not the new summary.
        subdirectoriesWithDependNode.map { subdirectory ->
            async { indexDirectoryFromTop(projectDir.resolve(subdirectory.path.path), subdirectory, previousPassNode) }
        }.awaitAll()

        // Files start only after every subdirectory walk has finished, because of the awaitAll
        // above.
        val fileRelativePaths = files.map { it.path.relativeTo(projectDir).toString() }
        val alreadyIndexedFiles = apiClient.fetchRaptorNodes(
            indexDescriptor,
            snapshot,
            files.map { RaptorNodePath.file(it.path.relativeTo(projectDir).toString()) },
        )

        val notIndexedFileRelativePaths = fileRelativePaths -
                alreadyIndexedFiles.map { it.path.path }

        // take dependency and resummarize
        val filesWithDependNode = loadDependencyNodes(
            notIndexedFileRelativePaths.map { RaptorNodePath.file(it) },
            previousPassNode,
        )

        // Files are walked at their own node paths in the same way.
        filesWithDependNode.map { file ->
            async { indexDirectoryFromTop(projectDir.resolve(file.path.path), file, previousPassNode) }
        }.awaitAll()
    }

    private suspend fun loadDependencyNodes(
        paths: List<RaptorNodePath>,
        fallbackFromParent: RaptorNode? = null,
    ): List<RaptorNode> {
        // This avoids a remote fetch when every child was already indexed or filtered out.
        if (paths.isEmpty()) return emptyList()

        val dependencyNodes = apiClient.fetchRaptorNodes(firstPassDescriptor, snapshot, paths)
        // Without a fallback, paths missing from the first pass are simply absent from the result.
        if (fallbackFromParent == null) return dependencyNodes

        // Zero-length paths are never synthesized. The result lists the found nodes first and then
        // the synthesized ones, not in input order.
        val missingNodes = paths.filter { it.path !in dependencyNodes.map { it.path.path } && it.path.length > 0 }
        return dependencyNodes + missingNodes.map { missingNode ->
            val missingNodePath = projectDir.resolve(missingNode.path)
            val path = missingNode.path
            if (missingNodePath.toFile().isFile) {
                // a missing file gets a fresh summary, anything else falls back to the parent node's summary under its own path
                RaptorNode.file(path, subtreeSummarization.summarizeFile(missingNodePath))
            } else {
                // A missing directory gets a copy of the parent's first-pass node under its own
                // path, and so inherits that summary.
                fallbackFromParent.copy(path = missingNode)
            }
        }
    }

    private suspend fun resummarizeFileOrDirectory(
        path: Path,
        parent: RaptorNode,
        dependencyNode: RaptorNode,
    ): String {
        // Whether the path is a directory is read from the file system. That choice picks both the
        // prompt flag and the dump suffix "-index-v2" or "-file-v2".
        val isDirectory = path.isDirectory()
        val prompt = llmExecutor.tryAnswerWithPrompt(
            RaptorPrompts.SecondPass.resummarizeFileOrDirectory,
            RaptorPrompts.FileNode(
                dependencyNode.path.path,
                dependencyNode.summary,
                isDirectory,
                RaptorPrompts.FileNode(parent.path.path, parent.summary, parent.path.isDirectory(), null)
            )
        )
        // A null prompt or a null answer both fall through to error. That failure propagates
        // through coroutineScope and stops the whole run.
        if (prompt != null) {
            fileDumper.writeFile(path.toString(), prompt, "${if (isDirectory) "-index" else "-file"}-v2")
            val resum = prompt.answer
            if (resum != null) {
                return resum
            }
        }

        error("Cannot summarize file or directory $path with parent summary ${parent.summary}")
    }

    private suspend fun resummarizeChunk(
        chunk: IndexableChunk,
        parent: RaptorNode,
    ): AnswerWithPrompt? {
        // The parent is sent without its own parent, so the chunk sees only one level of context.
        // A failed call yields null instead of throwing.
        return llmExecutor.tryAnswerWithPrompt(
            RaptorPrompts.SecondPass.resummarizeChunk,
            RaptorPrompts.ChunkForResummarizing(
                chunk,
                RaptorPrompts.FileNode(parent.path.path, parent.summary, parent.path.isDirectory(), null)
            )
        )
    }

    public companion object {
        public val logger: MPPLogger = LoggerFactory.create(this::class)
    }
}
