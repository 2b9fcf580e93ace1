package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.ce.model.EmbFileSystemProvider
import ai.grazie.code.indexing.ce.model.EmbLocalRelativePath
import ai.grazie.code.indexing.ce.model.EmbNormalizedRelativePath
import ai.grazie.code.indexing.ce.model.EmbWorkspaceProvider
import ai.grazie.code.indexing.index.cluster.diff.ClusterDiffInfo
import ai.grazie.code.indexing.index.progess.SnapshotSizeStats
import ai.grazie.code.indexing.index.utils.CpuUsageUtils
import ai.grazie.code.indexing.index.utils.ExcludedPathsValidator
import ai.grazie.code.indexing.model.IndexDescriptor
import ai.grazie.code.indexing.model.exceptions.IndexingProcessException
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import ai.grazie.utils.mpp.LoggerFactory
import ai.grazie.utils.mpp.MPPLogger
import ai.grazie.utils.mpp.create
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isDirectory
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList

/**
 * A utility class for building a tree of `FileCluster` nodes from the files in a project.
 *
 * Build tree of `FileClusterNode` by doing DFS starting from the project root.
 * Files and dirs rejected by [ExcludedPathsValidator] are skipped.
 *
 * Clustering algorithm description:
 * + When visiting directory we first pick its "main cluster":
 *      1. Get all clusters of the sibling dirs with the same parent cluster.
 *      2. Select the one with max name.
 *      3.1 If we found one and it has free space then files from the current dir are appended to it.
 *      3.2 Otherwise create a new one.
 * + Next we add files to clusters (only if there is files in the folder):
 *      1. Fill the free space of the "main cluster".
 *      2. Create separate clusters for the remaining files in chunks of at most clusterSize size.
 * + If there is no files in dir then link all cluster from child dir to the current parent cluster.
 */
open class FileClusterBuilderImpl(
    private val indexDescriptor: IndexDescriptor,
    private val snapshot: Snapshot,
    val projectRootPath: Path,
    private val fileSystemProvider: EmbFileSystemProvider<Path>,
    private val embWorkspaceProvider: EmbWorkspaceProvider<Path>,
    private val clusterSize: Int,
    val indexingStats: IndexingStats?,
    private val obfuscateClusterNames: Boolean,
    private val gitLocalFilesProvider: GitLocalFilesProvider<Path>,
    val snapshotSizeStats: SnapshotSizeStats = SnapshotSizeStats(0, 0, 0),
    val optimizationMode: OptimizationMode = OptimizationMode.USER,
    relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>> = emptySet(),
    customExcludedDirs: Set<String> = emptySet(),
) {
    private val excludedPathsValidator: ExcludedPathsValidator =
        ExcludedPathsValidator(fileSystemProvider, embWorkspaceProvider, gitLocalFilesProvider, customExcludedDirs)

    /**
     * Must stay above dirsAffectedByDiff: properties initialise in order, and
     * convertToAffectedDirs reads diffEnabled.
     */
    private val diffEnabled = relativeDiffPaths.isNotEmpty()
    private val dirsAffectedByDiff = convertToAffectedDirs(relativeDiffPaths)

    private var createdClusterCount = 0

    data class Directory(
        val file: Path,
        val parentClusterName: String?,
        val childrenVisited: Boolean,
        val depth: Int,
    )

    /**
     * notLinkedToParents holds clusters whose parent directory is not finished yet; a parent
     * directory claims them and removes them.
     */
    data class IntermediateState(
        // depth -> cluster_name -> cluster_node
        val notLinkedToParents: MutableMap<Int, MutableMap<String, FileClusterNode>> = hashMapOf(),

        // Container to find clusters which are not linked to parent but has no depth number
        val notLinkedToParentsDirectly: MutableMap<String, FileClusterNode> = hashMapOf(),

        // path -> 'main' cluster_name
        val pathToMainClusterName: MutableMap<String, String> = hashMapOf(),
    )

    fun buildClusterNodes(): Flow<FileClusterNode> = flow {
        var filesCount = 0L
        var clusterCount = 0L

        val start = System.currentTimeMillis()

        val state = IntermediateState()

        val stack = mutableListOf<Directory>()
        val rootDirectory = Directory(
            file = projectRootPath,
            parentClusterName = null,
            childrenVisited = true,
            depth = 0
        )
        addDirWithChildren(rootDirectory, stack, state)
        while (stack.isNotEmpty()) {
            val file = stack.removeLast()
            if (file.childrenVisited) {
                val fileClusters = buildClustersFromDirectory(file, state)
                fileClusters?.let {
                    for (fileCluster in it) {
                        filesCount += fileCluster.cluster.paths.size
                        clusterCount++
                        emit(fileCluster)
                        // Gives other coroutines a turn after each emitted cluster; the extra
                        // delay depends on optimizationMode.
                        yield()
                        CpuUsageUtils.delay(optimizationMode)
                    }
                }
            } else {
                addDirWithChildren(file, stack, state)
                CpuUsageUtils.delay(optimizationMode)
            }
        }

        indexingStats?.reportSourceFileCount(filesCount)
        /**
         * Totals and timing are written only after the flow is fully collected; a cancelled
         * collection leaves them unset.
         */
        snapshotSizeStats.apply {
            this.totalFilesCount = filesCount
            this.clusterCount = clusterCount
        }
        indexingStats?.reportClusterizationTime(System.currentTimeMillis() - start)
    }

    open suspend fun buildClusterTree(): Set<FileClusterNode> {
        val nodes = buildClusterNodes().toList()
        return getRootNodes(nodes)
    }

    /**
     * Roots are clusters with no parent name: the root directory's clusters and clusters lifted
     * out of a file-less root.
     */
    fun getRootNodes(nodes: List<FileClusterNode>) = nodes.filter { it.cluster.parentName == null }.toSet()

    open suspend fun buildClusters() = buildClusterNodes().map { it.cluster }

    private suspend fun addDirWithChildren(
        directory: Directory,
        stack: MutableList<Directory>,
        state: IntermediateState,
    ) {
        // Re-push this directory as visited before its children, so the stack pops every child
        // first and the directory's clusters are built only after its whole subtree (post-order).
        stack.add(Directory(directory.file, directory.parentClusterName, true, directory.depth))

        // We merge current directory to the last similar sibling cluster if it has free space.
        val lastSiblingCluster = state.notLinkedToParents[directory.depth]?.values
            ?.filter { it.cluster.parentName == directory.parentClusterName }
            ?.maxByOrNull { it.cluster.name }

        // Reuse requires fewer than clusterSize paths, so a full sibling cluster leads to a fresh
        // suffix-0 name for this directory.
        val mainClusterNameForCurrentDirectory =
            if (lastSiblingCluster != null && lastSiblingCluster.cluster.paths.size < clusterSize) {
                lastSiblingCluster.cluster.name
            } else {
                directory.file.newMainClusterName()
            }
        state.pathToMainClusterName[directory.file.relativePathSystemIndependent()] =
            mainClusterNameForCurrentDirectory

        val children = getChildDirectories(directory.file)
        // Pushed in reverse sorted order so the smallest name pops first. By the time a directory
        // is opened, every earlier sibling's clusters are already pending in notLinkedToParents at
        // this depth.
        for (child in children.reversed()) {
            stack.add(Directory(child, mainClusterNameForCurrentDirectory, false, directory.depth + 1))
        }
    }

    private suspend fun buildClustersFromDirectory(
        directory: Directory,
        state: IntermediateState,
    ): Set<FileClusterNode>? {
        // Present because addDirWithChildren stored it when the directory was first opened;
        // cleanTempState removes it only after this step.
        val mainClusterNameForDir = state.pathToMainClusterName[directory.file.relativePathSystemIndependent()]!!
        val filesInDirectory = getFilesInDir(directory.file)

        // Get all clusters of the child dirs which are linked to the main cluster of the current dir.
        val childClusters = state.notLinkedToParents[directory.depth + 1]?.values
            ?.filter { it.cluster.parentName == mainClusterNameForDir }
            ?.toMutableList() ?: mutableListOf()
        // Also pick up clusters re-parented here from file-less child directories, whose depth may
        // be larger than depth + 1.
        childClusters += state.notLinkedToParentsDirectly.values
            .filter { it.cluster.parentName == mainClusterNameForDir }

        // If there are no files in directory then skip it
        // and move all children to the FileCluster of the current parent.
        if (shouldSkipEmpty(directory, childClusters, filesInDirectory.isNotEmpty(), state)) {
            cleanTempState(state, directory.file.relativePathSystemIndependent(), directory)
            return null
        }

        val newClusters = mutableSetOf<FileClusterNode>()

        // 3.1 | 3.2 | Build main cluster for the current directory (find it from previously created or create new one).
        val (mainCluster, newFilesInMainClusterCount) = buildMainClusterForDirectory(
            state,
            mainClusterNameForDir,
            directory,
            filesInDirectory,
            childClusters
        )
        // Free space equals clusterSize only when the main cluster started with no paths, i.e. it
        // is new. A reused sibling cluster was already returned by an earlier directory and is
        // filled in place, so it is not returned again.
        if (newFilesInMainClusterCount == clusterSize) {
            newClusters.add(mainCluster)
        }

        // Create new clusters for the remained files.
        newClusters += buildSecondaryClusters(filesInDirectory.drop(newFilesInMainClusterCount), directory)

        // Store new clusters so they able to be main cluster
        // or linked to parent if there is no files in them for the next add dir iteration.
        for (cluster in newClusters) {
            state.notLinkedToParents
                .getOrPut(cluster.cluster.depth, { mutableMapOf() })
                .set(cluster.cluster.name, cluster)
        }

        cleanTempState(state, directory.file.relativePathSystemIndependent(), directory)
        return newClusters
    }

    private fun cleanTempState(
        state: IntermediateState,
        relativePathSystemIndependent: String,
        directory: Directory
    ) {
        state.pathToMainClusterName.remove(relativePathSystemIndependent)
        // Only the children's depth map is dropped once empty. Entries at this depth stay for
        // later siblings and the parent.
        if (state.notLinkedToParents[directory.depth + 1]?.isEmpty() == true) {
            state.notLinkedToParents.remove(directory.depth + 1)
        }
        return
    }

    private fun shouldSkipEmpty(
        directory: Directory,
        childClusters: List<FileClusterNode>,
        notEmptyDirectory: Boolean,
        state: IntermediateState
    ): Boolean {
        if (!notEmptyDirectory) {
            for (clusterNode in childClusters) {
                clusterNode.cluster.parentName = directory.parentClusterName
                // Clusters of a file-less directory are handed to its parent cluster. They move to
                // notLinkedToParentsDirectly because the grandparent only looks up depth + 1, and
                // these keep their deeper depth.
                state.notLinkedToParents[clusterNode.cluster.depth]?.remove(clusterNode.cluster.name)?.also {
                    state.notLinkedToParentsDirectly[clusterNode.cluster.name] = it
                }
                // At a root without files nothing will claim them, so they leave pending state and
                // stay roots with a null parent name.
                if (directory.parentClusterName == null) {
                    state.notLinkedToParents[clusterNode.cluster.depth]?.remove(clusterNode.cluster.name)
                    state.notLinkedToParentsDirectly.remove(clusterNode.cluster.name)
                }
            }
            return true
        } else {
            // With files present, child clusters become children of this main cluster, so they
            // leave both pending maps.
            for (clusterNode in childClusters) {
                state.notLinkedToParents[clusterNode.cluster.depth]?.remove(clusterNode.cluster.name)
                state.notLinkedToParentsDirectly.remove(clusterNode.cluster.name)
            }
            return false
        }
    }

    private suspend fun buildMainClusterForDirectory(
        state: IntermediateState,
        mainClusterNameForDir: String,
        directory: Directory,
        filesInDirectory: List<Path>,
        childClusters: List<FileClusterNode>
    ): Pair<FileClusterNode, Int> {
        // Only a name not already pending at this depth means a new cluster, which counts toward
        // the repository size limit.
        val isSet = state.notLinkedToParents[directory.depth]?.values
            ?.firstOrNull { it.cluster.name == mainClusterNameForDir } != null
        if (!isSet) {
            createdClusterCount++
        }

        // Get or create the main cluster for the current directory.
        val mainCluster = state.notLinkedToParents[directory.depth]?.values
            ?.firstOrNull { it.cluster.name == mainClusterNameForDir }?.cluster
            ?: FileCluster(
                snapshot = snapshot,
                name = mainClusterNameForDir,
                parentName = directory.parentClusterName,
                contentAndPathsHash = byteArrayOf(),
                childrenHash = byteArrayOf(),
                childrenNames = hashSetOf(),
                paths = CompressedPathStorage(),
                depth = directory.depth
            )
        val clusterNode = state.notLinkedToParents[directory.depth]?.values
            ?.firstOrNull { it.cluster.name == mainClusterNameForDir }
            ?: FileClusterNode(mainCluster, mutableSetOf(), diffInfo = ClusterDiffInfo())

        // Add files to the main cluster up to its free space.
        val newFilesInMainClusterCount = clusterSize - mainCluster.paths.size
        val toAdd = filesInDirectory.take(newFilesInMainClusterCount).onEach {
            mainCluster.paths.addPath(it.relativePathSystemIndependent())
        }

        // Update cluster metadata.
        mainCluster.childrenHash = updatedChildrenHash(childClusters, mainCluster.childrenHash)
        mainCluster.childrenNames.addAll(childClusters.map { it.cluster.name })
        mainCluster.contentAndPathsHash = updatedContentHash(toAdd, mainCluster.contentAndPathsHash)

        clusterNode.cluster = mainCluster
        clusterNode.children.addAll(childClusters)

        // Cluster diff metadata.
        if (diffEnabled) {
            clusterNode.diffInfo.contentDiffAffected =
                clusterNode.diffInfo.contentDiffAffected || isDirAffectedByDiff(directory.file)
            clusterNode.diffInfo.childrenDiffAffected = updatedChildrenDiffAffected(
                childClusters,
                clusterNode.diffInfo.childrenDiffAffected
            )
        }

        return clusterNode to newFilesInMainClusterCount
    }

    private suspend fun buildSecondaryClusters(
        filesInDirectory: List<Path>,
        directory: Directory
    ): Set<FileClusterNode> = buildSet {
        // Example: 120 remaining files with clusterSize 50 give chunks of 50, 50 and 20, named
        // with suffixes 1, 2 and 3. Suffix 0 is used by main cluster names.
        for ((idx, childrenChunk) in filesInDirectory.chunked(clusterSize).withIndex()) {
            val contentsHash = updatedContentHash(childrenChunk, byteArrayOf())
            val nodeName: String =

                if (indexDescriptor.version < IndexDescriptor.Versions.MISSING_FILES_FIX.version) {
                    directory.file.getClusterName(1)
                } else {
                    directory.file.getClusterName(idx + 1)
                }

            val cluster = FileCluster(
                snapshot = snapshot,
                name = nodeName,
                parentName = directory.parentClusterName,
                contentAndPathsHash = contentsHash,
                childrenHash = byteArrayOf(),
                childrenNames = hashSetOf(),
                paths = CompressedPathStorage(childrenChunk.map { it.relativePathSystemIndependent() }),
                depth = directory.depth
            )

            this += FileClusterNode(
                cluster,
                mutableSetOf(),
                ClusterDiffInfo(diffEnabled && isDirAffectedByDiff(directory.file), false)
            )

            createdClusterCount++
        }
    }

    private fun checkRepositorySizeLimit() {
        if (optimizationMode == OptimizationMode.MEMORY_EFFECTIVE) {
            // Limits apply only in MEMORY_EFFECTIVE mode: more than 15,000 created clusters, or
            // more than 1,000,000,000 content bytes read.
            if (createdClusterCount > 15_000 || snapshotSizeStats.totalSizeBytes > 1_000_000_000) {
                throw IndexingProcessException("Repository is too large for indexing")
            }
        }
    }

    private fun updatedChildrenDiffAffected(
        childClusters: List<FileClusterNode>,
        oldValue: Boolean
    ): Boolean {
        // Once true it stays true across later merges into the same node.
        if (oldValue) {
            return true
        }
        return childClusters.any { it.diffInfo.contentDiffAffected } ||
            childClusters.any { it.diffInfo.childrenDiffAffected }
    }

    /**
     * Matches an affected directory itself but not its subdirectories or siblings: with src/a
     * affected, neither src/a/b nor src/ab matches.
     */
    private fun isDirAffectedByDiff(dirPath: Path): Boolean {
        val relativeDirPath = fileSystemProvider.localRelativePath(projectRootPath, dirPath)
        return dirsAffectedByDiff.any { relativeDirPath.path == it.path }
    }

    /**
     * For each changed path, keeps its directory, or the nearest existing ancestor when that
     * directory is gone, plus the parent of the original directory. Returns empty when no diff
     * paths were given.
     */
    private fun convertToAffectedDirs(
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>
    ): Set<EmbLocalRelativePath<Path>> {
        if (!diffEnabled) {
            return emptySet()
        }

        val result = LinkedHashSet<EmbLocalRelativePath<Path>>()
        for (diffPath in relativeDiffPaths) {
            // Iterate over dirs tree starting from topmost affected directory.
            // There is no need to check children of this path.
            val topmostDir = diffPath.parentDirectory
            var topmostDirPath = topmostDir.resolvePath(projectRootPath)
            // Taken before the loop below walks upward, so it is the parent of the diff's own
            // directory.
            val topmostDirParentPath = topmostDirPath.parent

            // The topmostDir may not exist.
            // In this case lookup goes up the tree to the first existing directory.
            while (!(topmostDirPath.exists() && topmostDirPath.isDirectory())) {
                topmostDirPath = topmostDirPath.parent
            }
            if (topmostDirPath.exists() && topmostDirPath.isDirectory()) {
                result += fileSystemProvider.localRelativePath(
                    projectRootPath, topmostDirPath
                )
            }

            // Add parent dir of the root affected dir also.
            result += fileSystemProvider.localRelativePath(
                projectRootPath, topmostDirParentPath!!
            )
        }
        return result
    }

    /**
     * Chains onto the existing hash, so appending files to a reused cluster extends its hash
     * instead of rehashing earlier files. Each file feeds its content bytes, then its relative
     * path. Empty input returns the existing hash unchanged, so an empty array stays empty.
     */
    private suspend fun updatedContentHash(newFiles: List<Path>, existingHash: ByteArray): ByteArray {
        if (newFiles.isEmpty()) {
            return existingHash
        }
        val digest = HashUtils.digest
        if (existingHash.isNotEmpty()) {
            digest.update(existingHash)
        }
        for (newFile in newFiles) {
            val fileBytes = HashUtils.readContentBytes(newFile, gitLocalFilesProvider)
            snapshotSizeStats.totalSizeBytes += fileBytes.size
            val filePathBytes = newFile.relativePathSystemIndependent().toByteArray()
            digest.update(fileBytes)
            digest.update(filePathBytes)
        }
        // Size is accumulated per file read and the limit is checked after every batch, so a
        // MEMORY_EFFECTIVE run stops during clustering rather than after it.
        checkRepositorySizeLimit()
        return digest.digest()
    }

    private fun updatedChildrenHash(childClusters: List<FileClusterNode>, existingHash: ByteArray): ByteArray {
        if (childClusters.isEmpty()) {
            return existingHash
        }
        val digest = HashUtils.digest
        if (existingHash.isNotEmpty()) {
            digest.update(existingHash)
        }
        for (child in childClusters) {
            digest.update(child.cluster.contentAndPathsHash)
            digest.update(child.cluster.childrenHash)
        }
        return digest.digest()
    }

    /**
     * Sorting fixes which files share a chunk and the order they enter the hash, regardless of the
     * provider's listing order.
     */
    private suspend fun getFilesInDir(parent: Path): List<Path> {
        return gitLocalFilesProvider.getFilesInDir(parent)
            .filterNot { excludedPathsValidator.isExcluded(it) }
            .sortedBy { it }
    }

    /**
     * Sorted so traversal order, and with it sibling cluster reuse, does not depend on the
     * provider's listing order.
     */
    private suspend fun getChildDirectories(parent: Path): List<Path> {
        return gitLocalFilesProvider.getDirsInDir(parent)
            .filterNot { excludedPathsValidator.isExcluded(it) }
            .sortedBy { it }
    }

    private fun Path.newMainClusterName() = getClusterName(0)
    private fun Path.getClusterName(num: Int) =
        (relativePathSystemIndependent() + "_" + num).let {
            if (obfuscateClusterNames) {
                HashUtils.stringHash(it)
            } else {
                it
            }
        }

    private fun Path.relativePathSystemIndependent() =
        fileSystemProvider.normalizedRelativePath(projectRootPath, this).path

    companion object {
        private val logger: MPPLogger = LoggerFactory.create<FileClusterBuilderImpl>()
    }
}
