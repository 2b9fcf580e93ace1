/*
 * Turns an extractor's meaningfulness check into a function value, which BuildChunksFlow hands to
 * ChunkBuffer when it builds chunks.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice

/**
 * Delegates to [CodeDeclarationExtractorBase.isMeaningful] of the given extractor.
 */
class IsMeaningfulFunction(
    private val receiver: CodeDeclarationExtractorBase
) : (SyntaxNodeSlice) -> Boolean {
    override operator fun invoke(node: SyntaxNodeSlice): Boolean {
        return receiver.isMeaningful(node)
    }
}
