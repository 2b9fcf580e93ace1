/*
 * Answers, from a coroutine, whether a traversal hides a given path.
 */
package ai.grazie.code.indexing.ce.model

interface EmbTraversalFilter<Path> {
    suspend fun hide(path: Path): Boolean
}
