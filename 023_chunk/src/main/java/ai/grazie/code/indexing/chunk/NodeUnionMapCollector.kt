/*
 * Turns each incoming list of syntax nodes into one Declaration with base.joinNodeUnion and emits
 * it downstream, one output per input, using the addCodeBlockContext setting from params.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import kotlinx.coroutines.flow.FlowCollector

class NodeUnionMapCollector<Path : Any, BaseSyntaxElement>(
  private val downstream: FlowCollector<Declaration>,
  private val base: CodeDeclarationExtractorBase<Path, BaseSyntaxElement>,
  private val params: ExtractParameters
) : FlowCollector<List<EmbSyntaxNode>> {
  override suspend fun emit(value: List<EmbSyntaxNode>) {
    val declaration = base.joinNodeUnion(
      value,
      params.addCodeBlockContext
    )
    downstream.emit(declaration)
  }
}
