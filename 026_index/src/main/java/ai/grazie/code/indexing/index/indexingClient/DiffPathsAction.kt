/*
 * Lists the project paths changed between the last indexed revision and the snapshot's revision,
 * normalized through the client's file system provider.
 */
package ai.grazie.code.indexing.index.indexingClient

import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.vcs.diff.GitDiffUtils
import java.nio.file.Path

internal class DiffPathsAction(
    private val gitProviders: EmbGitProviders<Path>,
    private val projectDir: Path,
    private val previousIndexed: String,
    private val snapshot: Snapshot,
    private val client: DefaultInternalFileIndexingClient,
) {
    suspend operator fun invoke(): Set<EmbNormalizedRelativePath<Path>> {
        // Read diff paths between the last indexed and the current rev
        val diffStr = this@DiffPathsAction.gitProviders.diff(this@DiffPathsAction.projectDir, this@DiffPathsAction.previousIndexed to this@DiffPathsAction.snapshot.rev)
        // Both the old and new name of every diff entry are kept, so a rename a.kt to b.kt yields
        // both paths. The set collapses a modified file's identical names into one entry.
        return GitDiffUtils.toFileDiffList(diffStr)
            .flatMap { listOf(it.oldFileName, it.newFileName) }
            .map { this@DiffPathsAction.client.fileSystemProvider.normalizedRelativePath(it) }.toSet()
    }
}
