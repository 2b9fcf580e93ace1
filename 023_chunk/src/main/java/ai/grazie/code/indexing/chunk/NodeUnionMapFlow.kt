/*
 * Wraps an upstream flow of node unions as a flow of Declarations, and does no work until collect
 * is called.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class NodeUnionMapFlow<Path : Any, BaseSyntaxElement>(
  private val upstream: Flow<List<EmbSyntaxNode>>,
  private val base: CodeDeclarationExtractorBase<Path, BaseSyntaxElement>,
  private val params: ExtractParameters
) : Flow<Declaration> {
  override suspend fun collect(collector: FlowCollector<Declaration>) {
    // Each collect call builds a new NodeUnionMapCollector around the caller's collector, so
    // separate collections share no collector state.
    upstream.collect(
      NodeUnionMapCollector(
        collector, base, params
      )
    )
  }
}
