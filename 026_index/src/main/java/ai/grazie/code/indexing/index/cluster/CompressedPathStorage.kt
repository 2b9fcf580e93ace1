/*
 * Stores paths compactly as one shared prefix plus, for each path, indices into a table of unique
 * trailing components. The first non-empty path fixes the prefix. Paths that lack it are marked
 * and stored whole. getPaths rebuilds the strings from the prefix, the marks and the table.
 */
package ai.grazie.code.indexing.index.cluster

import ai.grazie.code.indexing.types.cluster.ClusterPathStorage
import kotlin.math.max

class CompressedPathStorage(
    private val suffixComponentsCount: Int = 2,
    private val delimiter: String = "/"
) : ClusterPathStorage {
    /**
     * Set by the first non-empty path and kept, even when empty, until clear.
     */
    private var commonPrefix: String? = null
    private val uniqueComponents = mutableListOf<String>()
    private val pathEntries = mutableListOf<MutableList<Int>>()
    private val unprefixedEntries = mutableSetOf<Int>()

    override val size
        get() = pathEntries.size

    constructor(paths: List<String>) : this() {
        paths.forEach(::addPath)
    }

    override fun addPath(path: String) {
        if (commonPrefix == null && path.isNotEmpty()) {
            val components = path.split(delimiter)
            // With two suffix components, "a/b/c/d" gives prefix "a/b"; a single-component path
            // gives max(0, -1) = 0 and an empty prefix.
            val prefixEndIndex = max(0, components.size - suffixComponentsCount)
            commonPrefix = components.subList(0, prefixEndIndex).joinToString(delimiter)
        }

        val prefix = commonPrefix.orEmpty()
        val prefixWithDelimiter = if (prefix.isEmpty()) "" else prefix + delimiter
        if (prefixWithDelimiter.isNotEmpty() && !path.startsWith(prefixWithDelimiter)) {
            unprefixedEntries.add(pathEntries.size)
        }
        val relativePath = path.removePrefix(prefixWithDelimiter)
        // The limit leaves deeper parts joined in a last piece, so "c/d/e/f" becomes c, d and
        // "e/f", and an entry may hold one extra index.
        val components = relativePath.split(delimiter, limit = suffixComponentsCount + 1)
        val componentIndices = components.mapTo(mutableListOf(), ::getOrCreateIndex)

        // Short paths are padded with the empty component; a negative count repeats nothing.
        repeat(suffixComponentsCount - componentIndices.size) {
            componentIndices.add(getOrCreateIndex(""))
        }
        pathEntries.add(componentIndices)
    }

    private fun getOrCreateIndex(component: String): Int {
        val existingIndex = uniqueComponents.indexOf(component)
        return when (existingIndex) {
            -1 -> {
                uniqueComponents.add(component)
                uniqueComponents.lastIndex
            }
            else -> existingIndex
        }
    }

    override fun getPaths(): List<String> {
        val prefix = commonPrefix.orEmpty()
        return pathEntries.mapIndexed { entryIndex, componentIndices ->
            val components = componentIndices.map { uniqueComponents.getOrElse(it) { "" } }
            val entryPrefix = if (entryIndex in unprefixedEntries) "" else prefix
            buildString {
                append(entryPrefix)
                components.forEachIndexed { index, component ->
                    if (component.isNotEmpty()) {
                        when {
                            // Empty components are skipped, and the delimiter goes before the
                            // first one only after a written prefix: "c" with prefix "a/b"
                            // rebuilds as "a/b/c", and unprefixed "x/y" rebuilds as "x/y".
                            index == 0 && entryPrefix.isNotEmpty() -> append(delimiter)
                            index > 0 -> append(delimiter)
                        }
                        append(component)
                    }
                }
            }
        }
    }

    fun clear() {
        commonPrefix = null
        uniqueComponents.clear()
        pathEntries.clear()
        unprefixedEntries.clear()
    }

}
