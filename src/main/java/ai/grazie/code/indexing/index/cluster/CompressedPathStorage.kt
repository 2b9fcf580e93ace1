package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.types.cluster.ClusterPathStorage

/**
 * Implementation of [ClusterPathStorage] that stores paths without duplicating common prefixes or path components.
 *
 * This implementation uses two strategies to reduce memory usage:
 * 1) Store the common path prefix once, instead of repeating it for each file path.
 * 2) Store each distinct path component once and keep only indices to it for each path.
 *
 * @property suffixComponentsCount The number of path components to include in the suffix. Defaults to 2.
 * @property delimiter The string to use as a path delimiter. Defaults to "/".
 */
class CompressedPathStorage(
    private val suffixComponentsCount: Int = 2,
    private val delimiter: String = "/",
) : ClusterPathStorage {

    /**
     * Set by the first non-empty path added, shortened when a later path does not lie under it,
     * and kept until clear().
     */
    private var commonPrefix: String? = null
    private val uniqueComponents = mutableListOf<String>()
    private val pathEntries = mutableListOf<MutableList<Int>>()

    /**
     * Secondary constructor that allows initializing the storage with a list of paths.
     *
     * @param paths The list of paths to add to the storage.
     */
    constructor(paths: List<String>) : this() {
        paths.forEach(::addPath)
    }

    /**
     * Returns the number of paths stored in this storage.
     */
    override val size: Int
        get() = pathEntries.size

    /**
     * Adds a path to this storage.
     * The common prefix is stored once and the remaining components are stored as indices
     * into the list of unique components.
     *
     * @param path The path to add to the storage.
     */
    override fun addPath(path: String) {
        // Extract common prefix from the first non-empty path
        if (commonPrefix == null && path.isNotEmpty()) {
            val pathComponents = path.split(delimiter)
            // For "a/b/c/d" with a count of 2, this is 4 - 2 = 2, giving the prefix "a/b". A
            // single-component path gives a negative count, clamped to an empty prefix.
            val prefixComponentsCount = pathComponents.size - suffixComponentsCount
            // Calculate common prefix based on all but the last suffixComponentsCount components
            commonPrefix = pathComponents.subList(0, maxOf(0, prefixComponentsCount)).joinToString(delimiter)
        }

        // Shorten the prefix so the new path lies under it, and re-store the existing paths
        val currentPrefix = commonPrefix
        if (!currentPrefix.isNullOrEmpty() && !path.startsWith("$currentPrefix$delimiter")) {
            shortenPrefixFor(currentPrefix, path)
        }

        // Remove common prefix from the path
        val pathToProcess = commonPrefix?.let {
            // An empty prefix removes nothing, so a path's first character is never stripped as a
            // delimiter.
            path.removePrefix(if (it.isEmpty()) "" else "$it$delimiter")
        } ?: path

        // Split the path into components and add unique ones to our sequence of components
        val components = pathToProcess.split(delimiter, limit = suffixComponentsCount + 1)
        // indexOf scans linearly, so each add costs time proportional to the number of unique
        // components.
        val componentsIndices = components.map { component ->
            uniqueComponents.indexOf(component).takeIf { it != -1 }
                ?: run {
                    uniqueComponents.add(component)
                    uniqueComponents.lastIndex
                }
        }.toMutableList()

        // Ensure we have at least suffixComponentsCount components
        while (componentsIndices.size < suffixComponentsCount) {
            componentsIndices.add(getOrCreateIndex(""))
        }

        pathEntries.add(componentsIndices)
    }

    // Keeps only the leading prefix components shared with the path, leaving the path at least one
    // component of its own, and re-adds the stored paths under the shorter prefix
    private fun shortenPrefixFor(currentPrefix: String, path: String) {
        val existingPaths = paths
        val prefixComponents = currentPrefix.split(delimiter)
        val newComponents = path.split(delimiter)
        var shared = 0
        while (shared < prefixComponents.size && shared < newComponents.size - 1 &&
            prefixComponents[shared] == newComponents[shared]
        ) shared++
        uniqueComponents.clear()
        pathEntries.clear()
        commonPrefix = prefixComponents.subList(0, shared).joinToString(delimiter)
        existingPaths.forEach(::addPath)
    }

    // Returns the index of the component, adding it to the unique components if it is not there yet
    private fun getOrCreateIndex(component: String): Int {
        val existingIndex = uniqueComponents.indexOf(component)
        return if (existingIndex != -1) {
            existingIndex
        } else {
            uniqueComponents.add(component)
            uniqueComponents.lastIndex
        }
    }

    /**
     * Returns the paths stored in this storage, reconstructed from the common prefix and the stored components.
     */
    override val paths: List<String>
        get() {
            // This is empty when no non-empty path has been added.
            val prefix = commonPrefix ?: ""

            // With prefix "a/b" and components "c" and "d", this rebuilds "a/b/c/d".
            return pathEntries.map { entryIndices ->
                val components = entryIndices.map { componentIndex ->
                    uniqueComponents.getOrNull(componentIndex) ?: ""
                }

                // Rebuild path with common prefix at the beginning and respecting delimiters
                buildString {
                    // Start with prefix
                    append(prefix)

                    // Add non-empty components with appropriate delimiters
                    components.forEachIndexed { index, component ->
                        if (component.isNotEmpty()) {
                            if (index == 0 && prefix.isNotEmpty()) {
                                // First component after prefix needs delimiter
                                append(delimiter)
                            } else if (index > 0) {
                                // Subsequent components need delimiter
                                append(delimiter)
                            }
                            append(component)
                        }
                    }
                }
            }
        }

    /**
     * Clears all paths and internal data structures from this storage.
     */
    override fun clear() {
        // Resetting the prefix lets the next non-empty path define a new one.
        commonPrefix = null
        uniqueComponents.clear()
        pathEntries.clear()
    }
}
