/*
 * Passes a node union downstream only when its joined text is not blank and junkFilter accepts it.
 * All other values are dropped.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import kotlinx.coroutines.flow.FlowCollector

class NodeUnionFilterCollector<T>(
  private val downstream: FlowCollector<T>,
  private val junkFilter: (Sequence<EmbSyntaxNode>) -> Boolean
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    @Suppress("UNCHECKED_CAST")
    val nodeUnion = value as List<EmbSyntaxNode>
    // The blank check runs first, so junkFilter is never called for unions that are all
    // whitespace.
    if (nodeUnion.joinToString("", transform = { it.textAsStr }).isNotBlank() &&
        junkFilter(nodeUnion.asSequence())) {
      downstream.emit(value)
    }
  }
}
