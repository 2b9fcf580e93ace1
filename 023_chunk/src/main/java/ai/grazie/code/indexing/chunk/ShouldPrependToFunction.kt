/*
 * Turns an extractor's prepend check into a function value, which BuildChunksFlow passes to
 * ChunkBuffer as the first argument, ahead of the meaningfulness check.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice

/**
 * Delegates to [CodeDeclarationExtractorBase.shouldPrependTo] of the given extractor.
 */
class ShouldPrependToFunction(
    private val receiver: CodeDeclarationExtractorBase
) : (SyntaxNodeSlice) -> Boolean {
    override operator fun invoke(node: SyntaxNodeSlice): Boolean {
        return receiver.shouldPrependTo(node)
    }
}
