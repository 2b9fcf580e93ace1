/*
 * Defines a path-generic contract that streams declarations out of a parsed syntax tree, plus
 * helpers for node text and null-aware set membership.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import kotlinx.coroutines.flow.Flow

interface CodeDeclarationExtractor<Path> {
  suspend fun supports(path: Path): Boolean

  suspend fun extract(
    root: EmbSyntaxNode,
    parameters: ExtractParameters,
    path: Path,
  ): Flow<Declaration>
}

val EmbSyntaxNode.textAsStr: String
  get() = text.toString()

/**
 * A null receiver returns false even when the set contains null.
 */
fun <T> T?.isIn(targetSet: Set<T>): Boolean = this != null && this in targetSet
