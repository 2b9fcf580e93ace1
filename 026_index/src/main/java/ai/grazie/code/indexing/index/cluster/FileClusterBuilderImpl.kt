/*
 * Walks the project tree depth-first and groups each directory's non-excluded files into
 * FileCluster objects of at most clusterSize paths. Each cluster is wrapped in a FileClusterNode
 * that links a directory's main cluster to the clusters of its subdirectories. An explicit stack
 * visits every directory twice. On the first pop it picks a main cluster name and pushes the
 * subdirectories; on the second, once all subdirectories are done, it builds clusters from the
 * directory's files and from the child clusters parked in IntermediateState. Finished nodes wait
 * in a map and are emitted through a Flow, while chained hashes, diff flags and size limits are
 * updated along the way.
 */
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
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledException
import ai.grazie.code.indexing.model.exceptions.IndexingCancelledReason
import ai.grazie.code.indexing.model.index.OptimizationMode
import ai.grazie.code.indexing.model.snapshot.Snapshot
import ai.grazie.code.indexing.provider.IndexingStats
import ai.grazie.code.indexing.types.cluster.FileCluster
import ai.grazie.code.indexing.types.utils.HashUtils
import ai.grazie.code.indexing.types.vcs.GitLocalFilesProvider
import io.github.oshai.kotlinlogging.KotlinLogging
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.yield

/**
 * clusterSize caps the paths per cluster. A non-empty relativeDiffPaths turns on diff flags.
 * snapshotSizeStats receives the totals only after the flow has emitted everything, and the
 * memory-effective size limit reads it.
 */
internal open class FileClusterBuilderImpl(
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

    private val excludedPathsValidator =
        ExcludedPathsValidator(
            fileSystemProvider,
            embWorkspaceProvider,
            gitLocalFilesProvider,
            customExcludedDirs
        )
    /**
     * Must stay above dirsAffectedByDiff: convertToAffectedDirs reads diffEnabled during
     * initialization, and if it were declared later it would still be false there, leaving the set
     * empty.
     */
    private val diffEnabled: Boolean = relativeDiffPaths.isNotEmpty()
    private val dirsAffectedByDiff = convertToAffectedDirs(relativeDiffPaths)
    /**
     * Counts clusters created so far; checkRepositorySizeLimit compares it against the mode's
     * maximum.
     */
    private var createdClusterCount = 0

    /**
     * Reads every file of the cluster again to sum its byte size, so each emitted cluster costs
     * one more read per path.
     */
    private suspend fun updateClusteringStats(
        stats: SnapshotSizeStats,
        cluster: FileClusterNode
    ) {
        stats.totalFilesCount += cluster.cluster.paths.size
        stats.clusterCount += 1
        stats.totalSizeBytes += cluster.cluster.paths.paths.sumOf {
            val path = projectRootPath.resolve(it)
            HashUtils.readContentBytes(path, gitLocalFilesProvider).size.toLong()
        }
    }

    /**
     * Glues FileClusters into FileClusterNodes using DFS over FS
     */
    fun buildClusterNodes(): Flow<FileClusterNode> = flow {
        // Local totals are copied into snapshotSizeStats only after the last emit, so a build
        // cancelled by the size limit leaves snapshotSizeStats unchanged.
        val clusteringStats = SnapshotSizeStats(0, 0, 0)
        val start = System.currentTimeMillis()
        val state = IntermediateState()
        val stack = ArrayList<Directory>()
        // The root is handed straight to addDirWithChildren, which pushes its own visited copy, so
        // the childrenVisited value here has no effect.
        val rootDirectory = Directory(
            file = projectRootPath,
            parentClusterName = null,
            childrenVisited = true,
            depth = 0
        )
        // there is a necessity to check that child cluster was already recorded before emitting its parent
        // as parent directory data depends on children clusters data
        // clusters don't have a skipping lineage so this is guaranteed by the order of depth traversal
        val readyForEmitting = mutableMapOf<String, FileClusterNode>()
        addDirWithChildren(rootDirectory, stack, state)

        while (stack.isNotEmpty()) {
            val dir = stack.removeLast()
            // Second visit: every subdirectory below has already been finished, because this entry
            // was pushed beneath them.
            if (dir.childrenVisited) {
                // Finishing a directory at depth d releases ready clusters deeper than d. Sibling
                // directories only share clusters under the same parent, so once that parent
                // finishes, those clusters no longer gain paths or children. Example: finishing a
                // depth-1 directory emits its depth-2 clusters before its own are built.
                getClustersToEmit(readyForEmitting) { dir.depth < it.cluster.depth }.forEach {
                    updateClusteringStats(clusteringStats, it)
                    emit(it)
                    yield()
                }
                // Null means the directory had no files, so its children were handed up to its
                // parent cluster and nothing new was made.
                val dirClusters = buildClustersFromDirectory(dir, state)
                if (dirClusters != null) {
                    for (cluster in dirClusters) {
                        // Only newly created nodes come back here; a main cluster reused from a
                        // sibling is already waiting under its name.
                        readyForEmitting[cluster.cluster.name] = cluster
                        CpuUsageUtils.delay(optimizationMode)
                    }
                }
            } else {
                // First visit: re-push as visited and push the subdirectories on top.
                addDirWithChildren(dir, stack, state)
                CpuUsageUtils.delay(optimizationMode)
            }
        }

        // After the root's second visit, everything deeper has been released, so what remains are
        // the depth-0 clusters.
        readyForEmitting.values.forEach {
            updateClusteringStats(clusteringStats, it)
            emit(it)
            yield()
        }
        indexingStats?.reportSourceFileCount(clusteringStats.totalFilesCount)
        snapshotSizeStats.updateStats(clusteringStats)
        indexingStats?.reportClusterizationTime(System.currentTimeMillis() - start)
    }

    /**
     * Removes the matching entries from the map and returns them, so each node is emitted once.
     */
    private fun getClustersToEmit(
        readyForEmitting: MutableMap<String, FileClusterNode>,
        emitFilter: (FileClusterNode) -> Boolean
    ): List<FileClusterNode> {
        val toRemove = readyForEmitting.filterValues(emitFilter).also { model ->
            model.keys.forEach { readyForEmitting.remove(it) }
        }
        return toRemove.values.toList()
    }

    /**
     * Collects every node in memory; the deeper nodes stay reachable through the children sets of
     * the returned roots.
     */
    open suspend fun buildClusterTree() = getRootNodes(buildClusterNodes().toList())

    /**
     * Roots are clusters with no parent cluster: the root directory's clusters, and children of
     * directories whose file-less ancestors reach up to the root.
     */
    fun getRootNodes(nodes: List<FileClusterNode>) = nodes.filter { it.cluster.parentName == null }.toSet()

    open suspend fun buildClusters(): Flow<FileCluster> {
        return buildClusterNodes().map { it.cluster }
    }

    /**
     * childrenVisited false means subdirectories are not yet pushed; true means the next pop
     * builds clusters. parentClusterName is the main cluster name chosen for the parent directory.
     */
    data class Directory(
        val file: Path,
        val parentClusterName: String?,
        var childrenVisited: Boolean,
        val depth: Int
    )

    /**
     * Represents an intermediate state of [FileClusterBuilderImpl]
     */
    data class IntermediateState(
        /**
         * Stores children clusters per depth because we know that child depth = parent depth + 1
         */
        val notLinkedToParents: MutableMap<Int, MutableMap<String, FileClusterNode>> =
            hashMapOf(),

        /**
         * Stores children clusters for which we have not found current parent yet
         */
        val notLinkedToParentsDirectly: MutableMap<String, FileClusterNode> =
            hashMapOf(),

        /**
         * Directory path to main cluster name mapping
         */
        val pathToMainClusterName: MutableMap<String, String> = hashMapOf()
    )

    /**
     * Adds a directory to directory stack,
     * creates a new main cluster name if required
     * adds directory children to directory stack
     */
    private suspend fun addDirWithChildren(
        directory: Directory, stack: MutableList<Directory>,
        state: IntermediateState
    ) {
        /**
         * Pushed first, so the LIFO stack pops it only after all its subdirectories have been
         * processed.
         */
        stack.add(
            Directory(
                directory.file,
                directory.parentClusterName,
                true,
                directory.depth
            )
        )
        /**
         * Earlier siblings are already fully built, since a sibling is expanded only when popped.
         * Their unlinked clusters at this depth include secondary ones such as "src/a_1", and the
         * greatest name wins.
         */
        val lastSiblingCluster = state
            .notLinkedToParents[directory.depth]
            ?.values
            ?.filter { it.cluster.parentName == directory.parentClusterName }
            ?.maxByOrNull { it.cluster.name }

        /**
         * Example with clusterSize 10: if the last sibling cluster holds 4 paths, its name is
         * reused and this directory can add 6 files to it. If it holds 10, a fresh name ending in
         * "_0" is used.
         */
        val mainClusterName = if (
            lastSiblingCluster == null
            || lastSiblingCluster.cluster.paths.size >= clusterSize
        ) {
            newMainClusterName(directory.file)
        } else {
            lastSiblingCluster.cluster.name
        }

        /**
         * Read and removed again when the directory is popped a second time.
         */
        state.pathToMainClusterName[directory.file.relativePathSystemIndependent()] = mainClusterName
        val childDirectories = getChildDirectories(directory.file)
        /**
         * Reversed so the alphabetically first subdirectory is popped first.
         */
        childDirectories.reversed().forEach { path ->
            stack.add(
                Directory(
                    file = path,
                    parentClusterName = mainClusterName,
                    childrenVisited = false,
                    depth = directory.depth + 1
                )
            )
        }
    }

    /**
     * Sub procedure of [buildClusterNodes]
     */
    private suspend fun buildClustersFromDirectory(
        directory: Directory,
        state: IntermediateState
    ): Set<FileClusterNode>? {

        val dirKey = directory.file.relativePathSystemIndependent()
        // Set for this same key on the first visit; the !! depends on every directory passing
        // through addDirWithChildren before its second pop.
        val mainClusterName = state.pathToMainClusterName[dirKey]!!

        val filesInDirectory = getFilesInDir(directory.file)
        // Children normally sit one depth below. Clusters re-parented across file-less directories
        // are kept in notLinkedToParentsDirectly because their depth gap is larger.
        val childClusters = (state.notLinkedToParents[directory.depth + 1]?.values
            ?.filter {
                it.cluster.parentName == mainClusterName
            }
            ?: emptyList()).toMutableList()
        childClusters.addAll(state.notLinkedToParentsDirectly.values.filter { it.cluster.parentName == mainClusterName })

        // A directory without files produces no cluster; its children move up to the parent
        // cluster instead.
        if (shouldSkipEmpty(directory, childClusters, filesInDirectory.isNotEmpty(), state)) {
            cleanTempState(state, dirKey, directory)
            return null
        }

        val newClusters = mutableSetOf<FileClusterNode>()
        // The main cluster takes files until it holds clusterSize paths; addedFilesCount tells how
        // many were taken from the front of the sorted list.
        val (clusterNode, addedFilesCount, isNew) = buildMainClusterForDirectory(
            state = state,
            mainClusterName = mainClusterName,
            directory = directory,
            filesInDirectory = filesInDirectory,
            childClusters = childClusters
        )
        // A reused node is already registered in notLinkedToParents and readyForEmitting, so it is
        // not added twice.
        if (isNew) newClusters.add(clusterNode)

        val rest = filesInDirectory.drop(addedFilesCount)
        newClusters.addAll(buildSecondaryClusters(rest, directory))

        // Registered by depth so the parent directory finds them as children and later siblings
        // can reuse them as their main cluster.
        newClusters.forEach {
            state.notLinkedToParents.getOrPut(it.cluster.depth) { mutableMapOf() }[it.cluster.name] = it
        }
        cleanTempState(state, dirKey, directory)
        return newClusters
    }

    /**
     * Drops this directory's name mapping and removes the bucket one depth below if linking
     * emptied it.
     */
    private fun cleanTempState(state: IntermediateState, dirPath: String, directory: Directory) {
        state.pathToMainClusterName.remove(dirPath)
        if (state.notLinkedToParents[directory.depth + 1]?.isEmpty() == true) {
            state.notLinkedToParents.remove(directory.depth + 1)
        }
    }

    /**
     * Without files, each child cluster gets this directory's parent cluster as parent and moves
     * to notLinkedToParentsDirectly. At the root (null parent) the children are dropped from both
     * maps and stay roots. With files, the children count as linked and are removed from both
     * maps.
     */
    private fun shouldSkipEmpty(
        directory: Directory,
        childClusters: List<FileClusterNode>,
        containsFiles: Boolean,
        state: IntermediateState
    ): Boolean {
        if (containsFiles.not()) {
            childClusters.forEach { clusterNode ->
                val cluster = clusterNode.cluster
                cluster.parentName = directory.parentClusterName
                val oldNode = state.notLinkedToParents[cluster.depth]?.remove(cluster.name)
                if (oldNode != null) {
                    state.notLinkedToParentsDirectly[cluster.name] = oldNode
                }
                if (directory.parentClusterName == null) {
                    state.notLinkedToParents[cluster.depth]?.remove(cluster.name)
                    state.notLinkedToParentsDirectly.remove(cluster.name)
                }
            }
            return true
        }
        childClusters.forEach { clusterNode ->
            state.notLinkedToParents[clusterNode.cluster.depth]?.remove(clusterNode.cluster.name)
            state.notLinkedToParentsDirectly.remove(clusterNode.cluster.name)
        }
        return false
    }

    private suspend fun buildMainClusterForDirectory(
        state: IntermediateState,
        mainClusterName: String,
        directory: Directory,
        filesInDirectory: List<Path>,
        childClusters: List<FileClusterNode>
    ): MainClusterMeta {
        // Finds the sibling cluster whose name was reused. If there is none, the cluster is
        // counted as created before it is built.
        val oldMainNode = state
            .notLinkedToParents[directory.depth]?.values
            ?.firstOrNull { it.cluster.name == mainClusterName }
            ?: run {
                createdClusterCount++
                null
            }

        // New clusters start with empty hashes so the update helpers below begin the chain fresh.
        val mainCluster = oldMainNode?.cluster ?: FileCluster(
            snapshot = snapshot,
            name = mainClusterName,
            parentName = directory.parentClusterName,
            contentAndPathsHash = ByteArray(0),
            childrenHash = ByteArray(0),
            childrenNames = hashSetOf(),
            paths = CompressedPathStorage(),
            depth = directory.depth
        )

        val clusterNode: FileClusterNode = oldMainNode ?: FileClusterNode(
            cluster = mainCluster,
            children = mutableSetOf(),
            diffInfo = ClusterDiffInfo()
        )
        // Example: clusterSize 10, a reused cluster with 7 paths and a directory with 8 files: 3
        // files go here and 5 go to secondary clusters.
        val newFilesInMainCluster = clusterSize - mainCluster.paths.size
        val files = filesInDirectory.take(newFilesInMainCluster)

        mainCluster.childrenHash = updatedChildrenHash(childClusters, mainCluster.childrenHash)
        mainCluster.childrenNames.addAll(childClusters.map { it.cluster.name })
        files.forEach { mainCluster.paths.addPath(it.relativePathSystemIndependent()) }
        mainCluster.contentAndPathsHash = updatedContentHash(files, mainCluster.contentAndPathsHash)

        clusterNode.cluster = mainCluster
        clusterNode.children.addAll(childClusters)
        // Flags are OR-accumulated because several sibling directories can feed the same main
        // cluster.
        if (diffEnabled) {
            clusterNode.diffInfo.isContentDiffAffected =
                clusterNode.diffInfo.isContentDiffAffected || isDirAffectedByDiff(directory.file)
            clusterNode.diffInfo.isChildrenDiffAffected =
                updatedChildrenDiffAffected(childClusters, clusterNode.diffInfo.isChildrenDiffAffected)
        }

        return MainClusterMeta(clusterNode, files.size, oldMainNode == null)
    }

    private data class MainClusterMeta(
        val clusterNode: FileClusterNode,
        val addedFilesCount: Int,
        val isNew: Boolean
    )


    /**
     * Leftover files are split into chunks of clusterSize. Example: 25 files with size 10 give
     * chunks of 10, 10 and 5, named with suffixes _1, _2 and _3. Indexes older than
     * MISSING_FILES_FIX give every chunk suffix _1. Secondary clusters never receive children.
     */
    private suspend fun buildSecondaryClusters(
        filesInDirectory: List<Path>,
        directory: Directory
    ): Set<FileClusterNode> {
        val clusters = mutableSetOf<FileClusterNode>()
        filesInDirectory.chunked(clusterSize).forEachIndexed { idx, childrenChunk ->
            val contentsHash = updatedContentHash(childrenChunk, ByteArray(0))
            val clusterName = if (indexDescriptor.version < IndexDescriptor.Versions.MISSING_FILES_FIX.version) {
                getClusterName(directory.file, 1)
            } else {
                getClusterName(directory.file, idx + 1)
            }
            val cluster = FileCluster(
                snapshot = snapshot,
                name = clusterName,
                parentName = directory.parentClusterName,
                contentAndPathsHash = contentsHash,
                childrenHash = ByteArray(0),
                childrenNames = hashSetOf(),
                paths = CompressedPathStorage(
                    childrenChunk.map { it.relativePathSystemIndependent() }
                ),
                depth = directory.depth
            )
            val clusterNode = FileClusterNode(
                cluster = cluster,
                children = mutableSetOf(),
                diffInfo = ClusterDiffInfo(diffEnabled && isDirAffectedByDiff(directory.file), false)
            )

            clusters.add(clusterNode)
            createdClusterCount++
        }

        return clusters
    }

    /**
     * Throws IndexingCancelledException with REPO_TOO_BIG. USER mode caps the cluster count only;
     * MEMORY_EFFECTIVE caps it at 15000 and also checks stored total bytes.
     */
    private fun checkRepositorySizeLimit() {
        if (
            optimizationMode == OptimizationMode.USER
            &&
            createdClusterCount > FileClusterBuilderLimits.maxClustersUserMode
        ) {
            throw IndexingCancelledException(
                "Repository is too large for indexing, maximum clusters allowed is ${FileClusterBuilderLimits.maxClustersUserMode}",
                IndexingCancelledReason.REPO_TOO_BIG
            )
        }
        // totalSizeBytes comes from snapshotSizeStats, which this class itself updates only at the
        // end of buildClusterNodes.
        if (
            optimizationMode == OptimizationMode.MEMORY_EFFECTIVE
            &&
            (createdClusterCount > 15000
                    || snapshotSizeStats.totalSizeBytes > 1_000_000_000L)
        ) {
            throw IndexingCancelledException(
                "Repository is too large for indexing",
                IndexingCancelledReason.REPO_TOO_BIG
            )
        }
    }

    /**
     * Sticky: once true it stays true, and it becomes true when any child's content or children
     * are diff-affected.
     */
    private fun updatedChildrenDiffAffected(
        childClusters: List<FileClusterNode>,
        oldValue: Boolean
    ): Boolean {
        if (oldValue) return true
        return childClusters.any { it.diffInfo.isContentDiffAffected }
                || childClusters.any { it.diffInfo.isChildrenDiffAffected }
    }

    private fun isDirAffectedByDiff(dirPath: Path): Boolean {
        val relativeDirPath = fileSystemProvider.localRelativePath(projectRootPath, dirPath)
        // A directory counts as affected when its path equals an affected path. So src/a/b does
        // not match src/a.
        return dirsAffectedByDiff.any {
            relativeDirPath.path == it.path
        }
    }

    /**
     * For each diff path, adds the nearest existing directory holding it, plus the parent of the
     * path's own directory.
     */
    private fun convertToAffectedDirs(
        relativeDiffPaths: Set<EmbNormalizedRelativePath<Path>>
    ): Set<EmbLocalRelativePath<Path>> {
        if (!diffEnabled) return emptySet()

        return buildSet {
            for (path in relativeDiffPaths) {
                val dirPath = path.parentDirectory
                // Climbs upward until it reaches a directory that exists, so paths inside deleted
                // directories still mark an ancestor.
                var currentDir = dirPath.resolvePath(projectRootPath)
                val parentDir = currentDir.parent
                while (true) {
                    if (Files.exists(currentDir) && Files.isDirectory(currentDir)) {
                        add(fileSystemProvider.localRelativePath(projectRootPath, currentDir))
                        // parentDir was taken before climbing. Example: for src/a/b/F.kt with
                        // src/a/b present, it adds src/a/b and src/a; with src/a/b deleted, it
                        // adds src/a twice.
                        add(fileSystemProvider.localRelativePath(projectRootPath, parentDir!!))
                        break
                    }
                    currentDir = currentDir.parent
                }
            }
        }
    }


    /**
     * The new hash is the digest of the existing hash followed by each file's content and relative
     * path. An empty list returns the old hash unchanged and skips the limit check.
     */
    private suspend fun updatedContentHash(newFiles: List<Path>, existingHash: ByteArray): ByteArray {
        if (newFiles.isEmpty()) return existingHash
        val digest = HashUtils.getDigest()
        if (existingHash.isNotEmpty()) {
            digest.update(existingHash)
        }
        newFiles.forEach { file ->
            val content = HashUtils.readContentBytes(file, gitLocalFilesProvider)
            digest.update(content)
            digest.update(file.relativePathSystemIndependent().toByteArray())
        }
        // Runs after each hashed batch, so an oversized repository is cancelled partway through
        // the traversal.
        checkRepositorySizeLimit()
        return digest.digest()
    }

    /**
     * Chains each child's content hash and children hash, in list order, onto the existing hash.
     */
    private fun updatedChildrenHash(childClusters: List<FileClusterNode>, existingHash: ByteArray): ByteArray {
        if (childClusters.isEmpty()) return existingHash
        val digest = HashUtils.getDigest()
        if (existingHash.isNotEmpty()) {
            digest.update(existingHash)
        }
        childClusters.forEach { child ->
            digest.update(child.cluster.contentAndPathsHash)
            digest.update(child.cluster.childrenHash)
        }
        return digest.digest()
    }

    /**
     * Sorting by string makes the file order, and so each cluster's membership, independent of the
     * order the provider lists files in.
     */
    private suspend fun getFilesInDir(parent: Path): List<Path> {
        val filesInDir = mutableListOf<Path>()
        val localFiles = gitLocalFilesProvider.getFilesInDir(parent)
        localFiles.forEach {
            if (!excludedPathsValidator.isExcluded(it)) filesInDir += it
        }
        return filesInDir.sortedBy { it.toString() }.toList()
    }

    /**
     * Sorted the same way, giving a fixed visiting order for sibling directories.
     */
    private suspend fun getChildDirectories(parent: Path): List<Path> {
        val filesInDir = mutableListOf<Path>()
        val localFiles = gitLocalFilesProvider.getDirsInDir(parent)
        localFiles.forEach {
            if (!excludedPathsValidator.isExcluded(it)) filesInDir += it
        }
        return filesInDir.sortedBy { it.toString() }
    }

    /**
     * Suffix 0 is kept for main clusters; secondary clusters are numbered from 1.
     */
    private fun newMainClusterName(path: Path) = getClusterName(path, 0)

    private fun getClusterName(path: Path, num: Int): String {
        val rawName = path.relativePathSystemIndependent() + "_" + num
        return if (obfuscateClusterNames) HashUtils.stringHash(rawName) else rawName
    }

    /**
     * The normalized relative path string serves as the map key, the stored path and the base of
     * cluster names.
     */
    private fun Path.relativePathSystemIndependent(): String {
        return fileSystemProvider.normalizedRelativePath(projectRootPath, this).path
    }

    companion object {
        private val logger = KotlinLogging.logger { }
    }
}
