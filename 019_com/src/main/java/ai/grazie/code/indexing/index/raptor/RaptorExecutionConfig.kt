/*
 * Bundles what a RAPTOR indexing run needs: API client, descriptor, snapshot, project directory,
 * workspace and file providers, LLM executor, parser and dumper, plus hooks that decide which
 * directories and files to include.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.client.RaptorMetadataApi
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.LLMExecutor
import java.nio.file.Path

interface RaptorExecutionConfig {
    val apiClient: RaptorMetadataApi
    val indexDescriptor: IndexDescriptor
    val snapshot: Snapshot

    val projectDir: Path

    val embWorkspaceProvider: EmbWorkspaceProvider<Path>
    val fileReadProvider: EmbFileSystemProvider<Path>
    val llmExecutor: LLMExecutor

    val parser: RaptorFileParser
    val fileDumper: RaptorFileDumper

    fun filterDirectory(root: Path, file: Path): Boolean

    fun filterFile(file: Path): Boolean

    /**
     * Default summarization budget of 50000 tokens, which implementers may override.
     */
    val summarizationLimitInTokens: Int get() = 50000
}
