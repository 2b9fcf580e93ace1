package ai.grazie.code.indexing.vcs.ce.backport

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitBatchReader
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import java.nio.file.Path

/** The reader of one revision's files that [EmbGitProviders.createBatchReader] hands out. */
class GitBatchCatFileReader(
    private val repositoryRoot: Path,
    private val revision: String,
    private val gitProviders: EmbGitProviders<Path>,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
) : EmbGitBatchReader
