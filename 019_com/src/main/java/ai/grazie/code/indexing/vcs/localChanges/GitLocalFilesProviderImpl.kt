/*
 * Presents the project tree as it stood at a fixed git revision by overlaying the working-tree
 * change set on the directory listing. The init block converts the change set to local relative
 * paths, records where removed files and removed directories must reappear, and merges ignore
 * files into the added set. On its first call, getDirsInDir works out which directories hold
 * nothing but added content and hides them from then on. getFilesInDir hides added files and
 * restores removed ones. Content reads take modified and removed files from git at the revision,
 * capped at 10 MiB, return null for added files, and read everything else from disk unless it is
 * large.
 */
package ai.grazie.code.indexing.vcs.localChanges

import ai.grazie.code.indexing.ce.model.EmbDocumentProvider
import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbGitFilesChangeSet
import ai.grazie.code.indexing.ce.model.EmbGitProviders
import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.create
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.file.Path
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.exists
import kotlin.io.path.inputStream
import kotlin.io.path.isDirectory

/**
 * localFilesChangeSet and ignoreFiles are consumed only in init; revision is the commit whose
 * contents are served for changed files.
 */
internal class GitLocalFilesProviderImpl(
    private val projectDir: Path,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val documentProvider: EmbDocumentProvider<Path, *>,
    private val gitProviders: EmbGitProviders<Path>,
    private val revision: String,
    localFilesChangeSet: EmbGitFilesChangeSet<Path>,
    ignoreFiles: Set<EmbNormalizedRelativePath<Path>>,
) : GitLocalFilesProvider<Path> {
    override val usesGit: Boolean = true

    /**
     * Assigned twice in init, the second time to fold ignore files into added; it is not
     * reassigned afterwards.
     */
    private var gitChangeSet: LocalFilesChangeSet<Path>

    // For these dirs removed files are ignored, we will return them in getFilesInDir
    private val dirsWithRemovedFiles: MutableSet<EmbLocalRelativePath<Path>> by lazy { mutableSetOf() }

    // Map of subdirs that should be returned from getDirsInDir even if they are fully added
    private val dirsWithRemovedDirs: MutableMap<EmbLocalRelativePath<Path>, MutableSet<EmbLocalRelativePath<Path>>> by lazy {
        mutableMapOf()
    }

    // Files that getFilesInDir never returns
    private val ignoreFiles: MutableSet<EmbLocalRelativePath<Path>> by lazy { mutableSetOf() }

    /**
     * Directories whose files and subdirectories are all added, so getDirsInDir hides them; filled
     * once by collectAddedDirs, guarded by addedDirsCollected.
     */
    private val addedDirs: MutableSet<EmbLocalRelativePath<Path>> by lazy { mutableSetOf() }
    private var addedDirsCollected = false

    init {
        // Paths become local relative paths so that the later membership tests match the results
        // of fileSystemProvider.localRelativePath.
        val addedPaths = localFilesChangeSet.added.map { it.toLocalPath(fileSystemProvider) }.toSet()
        val removedPaths = localFilesChangeSet.removed.map { it.toLocalPath(fileSystemProvider) }.toSet()
        val modifiedPaths = localFilesChangeSet.modified.map { it.toLocalPath(fileSystemProvider) }.toSet()
        this.gitChangeSet = LocalFilesChangeSet(addedPaths, removedPaths, modifiedPaths)

        for (removed in this.gitChangeSet.removed) {
            dirsWithRemovedFiles.add(removed.parentDirectory)
            // Records each missing ancestor of a removed file under its own parent, so
            // getDirsInDir can list that deleted directory again.
            getRemovedDirsForPath(removed.resolvePath(projectDir)).forEach { (parent, dir) ->
                dirsWithRemovedDirs.getOrPut(parent, { mutableSetOf() })
                    .add(dir)
            }
        }

        // Ignore files join added, so they are hidden by getFilesInDir, their contents read as
        // null, and they count as added when fully added directories are computed.
        val newAdded = mutableSetOf<EmbLocalRelativePath<Path>>()
        newAdded.addAll((gitChangeSet.added))
        newAdded.addAll(ignoreFiles.map { it.toLocalPath(fileSystemProvider) })
        this.gitChangeSet = LocalFilesChangeSet(newAdded, gitChangeSet.removed, gitChangeSet.modified)
    }

    private suspend fun collectAddedDirs() {
        val addedGroupInfo = collectAddedDirInfo(gitChangeSet.added)

        val allAddedDirs: MutableSet<EmbLocalRelativePath<Path>> = hashSetOf()
        allAddedDirs.addAll(addedGroupInfo.childDirsMap.keys)
        allAddedDirs.addAll(addedGroupInfo.childDirsMap.values.flatten())

        // processing the most nested folders first, so we can ensure that we've already calculated the information within the loop
        val sorted = allAddedDirs.sortedByDescending { it.path.split(it.pathSeparator).size }
        val fullyAdded = hashSetOf<EmbLocalRelativePath<Path>>()
        for (dir in sorted) {
            val addedChildDirs = addedGroupInfo.childDirsMap[dir] ?: emptySet()
            val filesAndDirs =
                fileSystemProvider.list(dir.resolvePath(projectDir)).partition { fileSystemProvider.isDirectory(it) }
            // A directory passes this test only when its count of regular entries on disk equals
            // its count of added files; for example, 3 entries with 2 added fails.
            val allFilesAdded = filesAndDirs.second.size == addedGroupInfo.files[dir] ?: 0

            // Exclude dirs with deleted files
            val noRemovedFiles = dir !in dirsWithRemovedFiles
            val allDirAdded = filesAndDirs.first.size == addedChildDirs.size
            // Exclude dirs with removed dirs
            val noRemovedDirs = dir !in dirsWithRemovedDirs
            // Every condition must hold; a single remaining original file or subdirectory, a
            // removed file, or a child directory not fully added keeps the directory visible.
            if (allFilesAdded && noRemovedFiles && allDirAdded && noRemovedDirs && addedChildDirs.all { it in fullyAdded }) {
                fullyAdded.add(dir)
            }
        }

        addedDirs.addAll(fullyAdded)
    }

    /**
     * childDirsMap maps a directory to the directories directly under it on the path to some added
     * file; files counts the added files directly inside each directory.
     */
    class DirGroupInfo {
        val childDirsMap = mutableMapOf<EmbLocalRelativePath<Path>, MutableSet<EmbLocalRelativePath<Path>>>()
        val files = mutableMapOf<EmbLocalRelativePath<Path>, Int>()
    }

    private fun collectAddedDirInfo(
        addedFiles: Set<EmbLocalRelativePath<Path>>,
    ): DirGroupInfo {
        val res = DirGroupInfo()
        for (p in addedFiles) {
            // For an added a/b/c.txt, files[a/b] is incremented and a/b is put under
            // childDirsMap[a]; the walk then continues upward.
            val parent = p.parentDirectory
            res.files[parent] = (res.files[parent] ?: 0) + 1
            var prev = parent
            while (true) {
                val grand = prev.parentDirectory
                // The walk stops once parentDirectory returns the same path, meaning the top has
                // been reached.
                if (grand.path == prev.path) break
                res.childDirsMap.getOrPut(grand, { mutableSetOf() }).add(prev)
                prev = grand
            }
            // Makes sure a directory that holds only added files still appears as a key, so
            // collectAddedDirs examines it.
            res.childDirsMap.putIfAbsent(parent, mutableSetOf())
        }
        return res
    }

    /**
     * Walks up from the removed file's directory while it is missing on disk and yielding (parent,
     * dir) pairs; for a removed x/y/f with x and y both gone, the result is (x, x/y) and (root,
     * x).
     */
    private fun getRemovedDirsForPath(removedPath: Path): Set<Pair<EmbLocalRelativePath<Path>, EmbLocalRelativePath<Path>>> {
        var currentDir: Path? = removedPath.parent

        val result = mutableSetOf<Pair<EmbLocalRelativePath<Path>, EmbLocalRelativePath<Path>>>()
        // The first existing ancestor ends the walk, as does reaching a path with no parent; the
        // !! requires the removed path to have a parent.
        while (!currentDir!!.exists() && currentDir.parent != null) {
            result.add(
                fileSystemProvider.localRelativePath(
                    projectDir,
                    currentDir.parent
                ) to fileSystemProvider.localRelativePath(projectDir, currentDir)
            )
            currentDir = currentDir.parent
        }
        return result
    }

    /**
     * Lists regular files that exist on disk and are not added; a parent that is missing or not a
     * directory yields only the restored removed files.
     */
    override suspend fun getFilesInDir(parent: Path): Set<Path> {
        val filteredPaths = if (parent.exists() && parent.isDirectory()) {
            fileSystemProvider.list(parent).filter {
                val relativePath = fileSystemProvider.localRelativePath(projectDir, it)
                !fileSystemProvider.isDirectory(it) &&
                        relativePath !in gitChangeSet.added &&
                        relativePath !in ignoreFiles
            }.toMutableSet()
        } else {
            mutableSetOf()
        }

        val relativeParent = fileSystemProvider.localRelativePath(projectDir, parent)
        // Removed files that relativeParent.contains accepts are added back as absolute paths,
        // even though they are gone from disk.
        if (relativeParent in dirsWithRemovedFiles) {
            gitChangeSet.removed
                .filter { relativeParent.contains(it) }
                .forEach { filteredPaths.add(it.resolvePath(projectDir)) }
        }

        return filteredPaths
    }

    /**
     * The first call runs the full added-directory scan; later calls reuse its result.
     */
    override suspend fun getDirsInDir(parent: Path): Set<Path> {
        if (!addedDirsCollected) {
            logger.info { "Started collecting added dirs" }
            collectAddedDirs()
            logger.info { "Finished collecting added dirs" }
            addedDirsCollected = true
        }

        val filteredPaths = if (parent.exists() && parent.isDirectory()) {
            fileSystemProvider.list(parent).filter {
                fileSystemProvider.isDirectory(it) &&
                        fileSystemProvider.localRelativePath(projectDir, it) !in addedDirs
            }.toMutableSet()
        } else {
            mutableSetOf()
        }

        val relativeParent = fileSystemProvider.localRelativePath(projectDir, parent)
        // Removed directories recorded for this parent are returned alongside the directories that
        // still exist.
        val removedDirs = dirsWithRemovedDirs[relativeParent]
        filteredPaths.addAll(removedDirs?.map { it.resolvePath(projectDir) } ?: emptyList<Path>())
        return filteredPaths
    }

    override suspend fun getCharsByPath(path: Path): CharSequence? {
        val relativePath = fileSystemProvider.localRelativePath(projectDir, path)
        // The change set is checked before the size check, so changed files are limited by the 10
        // MiB cap on git contents and not by the on-disk size of the working copy.
        if (relativePath in gitChangeSet.modified || relativePath in gitChangeSet.removed) {
            return getContentsAtRevisionWithSizeCheck(gitProviders, path)
        } else if (relativePath in gitChangeSet.added) {
            logger.warning { "Getting contents for file which was added in diff $relativePath" }
            return null
        }

        if (GitCleanRevisionFileProvider.isLarge(path)) {
            logger.warning { "Skip large file: $relativePath" }
            return null
        }

        return this.documentProvider.charsByPath(path)
    }

    override suspend fun getFileInputStream(path: Path): InputStream? {
        val relativePath = fileSystemProvider.localRelativePath(projectDir, path)
        if (relativePath in gitChangeSet.modified || relativePath in gitChangeSet.removed) {
            val contentsAtRevision = getContentsAtRevisionWithSizeCheck(
                gitProviders,
                path,
            ) ?: return null

            // Kotlin's toByteArray encodes as UTF-8, so the stream holds the revision text
            // re-encoded.
            return ByteArrayInputStream(contentsAtRevision.toByteArray())
        } else if (relativePath in gitChangeSet.added) {
            logger.warning { "Getting contents for file which was added in diff $relativePath" }
            return null
        }

        if (GitCleanRevisionFileProvider.isLarge(path)) {
            logger.warning { "Attempt to read large file" }
            return null
        }

        return path.inputStream()
    }

    private suspend fun getContentsAtRevisionWithSizeCheck(
        embGitProviders: EmbGitProviders<Path>,
        path: Path,
    ): String? {
        val relativePath = fileSystemProvider.normalizedRelativePath(
            projectDir, path
        )

        // CancellationException is rethrown so coroutine cancellation propagates; any other
        // failure is logged and treated as missing contents.
        val contentsAtRevision = try {
            embGitProviders.getContentsAtRevision(
                projectDir,
                revision,
                relativePath
            )
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            logger.warning { "Failed to get contents of $relativePath: ${ex.message}" }
            // On failure, no contents are returned.
            return null
        }

        // The limit is 10 * 1024 * 1024 = 10,485,760 bytes of UTF-8; null contents also fall
        // through to the warning and return null.
        if (contentsAtRevision != null && contentsAtRevision.toByteArray().size <= 10 * 1024 * 1024) {
            return contentsAtRevision
        }

        logger.warning { "Skip contents of modified large file: $relativePath" }
        return null
    }

    override suspend fun isLarge(path: Path): Boolean {
        val relativePath = fileSystemProvider.localRelativePath(projectDir, path)
        // For any changed path, added included, "large" means the revision gave no usable
        // contents: a fetch failure, null, or more than 10 MiB.
        if (relativePath in gitChangeSet.modified || relativePath in gitChangeSet.removed || relativePath in gitChangeSet.added) {
            val contentsAtRevision = getContentsAtRevisionWithSizeCheck(gitProviders, path)
            return contentsAtRevision == null
        }

        // Unchanged paths use the clean-revision provider's check on the file itself.
        return GitCleanRevisionFileProvider.isLarge(path)
    }

    companion object {
        private val logger = LoggerFactory.create(GitLocalFilesProviderImpl::class)
    }
}
