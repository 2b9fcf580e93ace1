/*
 * Gives a slice's text as a function value.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.ce.model.parsers.EmbSyntaxNode
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice

object SyntaxNodeSliceText : (SyntaxNodeSlice) -> CharSequence {
    /**
     * Throws ClassCastException for any slice that is not an EmbSyntaxNode.
     */
    override fun invoke(p1: SyntaxNodeSlice): CharSequence = (p1 as EmbSyntaxNode).getTextAsStr()
}
