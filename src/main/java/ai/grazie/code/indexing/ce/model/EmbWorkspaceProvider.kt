/*
 * Gives the traversal filter and reports whether a path is excluded.
 */
package ai.grazie.code.indexing.ce.model

interface EmbWorkspaceProvider<Path> {
    suspend fun getTraversalFilter(): EmbTraversalFilter<Path>
    suspend fun isExcluded(path: Path): Boolean
}
