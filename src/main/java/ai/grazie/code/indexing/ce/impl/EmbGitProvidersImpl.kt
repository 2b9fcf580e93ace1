/*
 * Adapts the JVM git diff, log and meta providers to the EmbGitCommandBasedProviders interface
 * used for indexing. Each method delegates to one of three injected providers, which default to
 * the JVM singletons, and converts the results into Emb model types: commits through
 * toEmbGitCommit, paths through EmbNormalizedRelativePathImpl, and change sets through
 * EmbGitFilesChangeSetImpl. The class keeps no state beyond the injected providers, so its calls
 * need no particular order.
 */
package ai.grazie.code.indexing.ce.impl

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitBatchReader
import ai.grazie.code.indexing.ce.model.EmbGitCommit
import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.vcs.ce.backport.GitBatchCatFileReader
import ai.grazie.code.indexing.vcs.log.EmbGitCommandBasedProviders
import ai.grazie.code.vcs.jvm.GitFileDiffUtil
import ai.grazie.code.vcs.jvm.JVMGitDiffProvider
import ai.grazie.code.vcs.jvm.JVMGitLogProvider
import ai.grazie.code.vcs.jvm.JVMGitMetaProvider
import ai.grazie.code.vcs.model.GitDiffProvider
import ai.grazie.code.vcs.model.GitLogProvider
import ai.grazie.code.vcs.model.GitMetaProvider

import java.nio.file.Path

class EmbGitProvidersImpl(
  private val gitDiffProvider: GitDiffProvider<Path, String> = JVMGitDiffProvider,
  private val gitLogProvider: GitLogProvider<Path> = JVMGitLogProvider,
  private val gitMetaProvider: GitMetaProvider<Path> = JVMGitMetaProvider,
) : EmbGitCommandBasedProviders {

  /**
   * Runs a raw git command by spreading args into the vararg git function and returns its output
   * as a String; unlike most members here, it is not an override.
   */
  public suspend fun git(args: Array<String>, repositoryRoot: Path): String {
    return ai.grazie.code.vcs.jvm.git(*args, repositoryRoot = repositoryRoot)
  }

  override suspend fun log(range: Pair<String, String>, repositoryRoot: Path, strict: Boolean): List<EmbGitCommit> {
    // Commits keep the order the log provider returned, and each one is converted one-to-one.
    return gitLogProvider.log(range, repositoryRoot, strict).map { commit ->
      commit.toEmbGitCommit()
    }
  }

  override suspend fun headCommit(repositoryRoot: Path): EmbGitCommit? {
    // A null from the log provider passes through unchanged as null.
    return gitLogProvider.headCommit(repositoryRoot)?.toEmbGitCommit()
  }

  override suspend fun diff(repositoryRoot: Path, range: Pair<String, String>, paths: List<String>, ignoreWhitespace: Boolean): String {
    return gitDiffProvider.diff(repositoryRoot, range, paths, ignoreWhitespace)
  }

  override suspend fun cachedChanges(repositoryRoot: Path, paths: List<String>, ignoreWhitespace: Boolean): EmbGitFilesChangeSet<Path> {
    // Uses the diff overload that takes no range, with its final flag set to true, and parses the
    // raw diff text with GitFileDiffUtil before wrapping the result.
    return EmbGitFilesChangeSetImpl(GitFileDiffUtil.toFilesChangeSet(gitDiffProvider.diff(repositoryRoot, paths, ignoreWhitespace, true)))
  }

  override suspend fun getContentsAtRevision(
    repositoryRoot: Path,
    revision: String,
    relativePath: EmbNormalizedRelativePath<Path>,
    ignoreWhitespace: Boolean
  ): String {
    // The normalized path is turned into a JVMGitRelativePath by toRelativePath before delegating.
    return gitDiffProvider.getContentsAtRevision(repositoryRoot, revision, relativePath.toRelativePath(), ignoreWhitespace)
  }

  override suspend fun getUntracked(repositoryRoot: Path): Set<EmbNormalizedRelativePath<Path>> {
    // Collecting into a set drops any duplicate paths the provider reports.
    return gitDiffProvider.getUntracked(repositoryRoot).map { EmbNormalizedRelativePathImpl(it) }.toSet()
  }

  override suspend fun localChanges(repositoryRoot: Path): EmbGitFilesChangeSet<Path> {
    return EmbGitFilesChangeSetImpl(gitDiffProvider.localChanges(repositoryRoot))
  }

  override suspend fun getRepositoryRoot(path: Path): Path? {
    return gitMetaProvider.getRepositoryRoot(path)
  }

  /**
   * Builds a change set straight from caller-supplied path sets, without running git.
   */
  fun createChangeSet(
    added: Set<EmbNormalizedRelativePath<Path>>,
    removed: Set<EmbNormalizedRelativePath<Path>>,
    modified: Set<EmbNormalizedRelativePath<Path>>
  ): EmbGitFilesChangeSet<Path> {
    return EmbGitFilesChangeSetImpl(added, removed, modified)
  }

  override suspend fun getBranches(repositoryRoot: Path, revision: String): Set<String> {
    // The third argument is fixed to true, so callers cannot choose that provider option.
    return gitMetaProvider.getBranches(repositoryRoot, revision, true)
  }

  override fun createBatchReader(repositoryRoot: Path, revision: String, fileSystemProvider: EmbFileSystemProvider<Path>): EmbGitBatchReader {
    // Passing this gives the batch reader access to these same providers while it reads files at
    // the revision.
    return GitBatchCatFileReader(repositoryRoot, revision, this, fileSystemProvider)
  }

}
