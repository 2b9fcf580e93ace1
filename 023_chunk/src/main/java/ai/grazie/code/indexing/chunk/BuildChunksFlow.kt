package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.ChunkBuffer
import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import java.nio.file.Path

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList

class BuildChunksFlow(
    private val currentNodes: List<SyntaxNodeSlice>,
    private val params: ExtractParameters,
    private val owner: CodeDeclarationExtractorBase,
    private val path: Path
) {

    suspend fun FlowCollector<List<SyntaxNodeSlice>>.collectChunks() {
        // Reversed so removeLast yields nodes in source order; split children pushed later are
        // handled before the remaining siblings.
        val nodeStack = ArrayDeque<SyntaxNodeSlice>(currentNodes.reversed())
        // A maxBlockSize of -1 means no override, so the extractor's chunkLengthLimit applies.
        val maxBlockSize = params.maxBlockSize.takeIf { it != -1 } ?: owner.chunkLengthLimit
        val buf = ChunkBuffer(ShouldPrependToFunction(owner), IsMeaningfulFunction(owner))
        while (nodeStack.isNotEmpty()) {
            val currentNode = nodeStack.removeLast()
            var hasContent = buf.hasMeaningfulContent()

            // ---------- emit "sticky junk" based on depth. ----------
            if (hasContent && currentNode.depth < buf.minDepth) {
                // A shallower node closes the buffered chunk, unless it is a declaration suffix or
                // junk, which stays attached.
                val isDeclarationSuffix = isIn(currentNode.type, owner.declarationSuffixTokens)
                        || isIn(currentNode.type, owner.junkTokens)
                if (!isDeclarationSuffix) {
                    emit(buf.toList())
                    buf.clear()
                    hasContent = false
                }
            }
            val bufHeadNoCarry = buf.headWithoutCarry()

            if (isIn(currentNode.type, owner.anchorDeclarationTokens)) {
                if (hasContent) emit(bufHeadNoCarry)
                emit(buf.carryToPrepend() + currentNode)
                buf.clear()
                continue
            }

            if (isIn(currentNode.type, owner.anchorKeywordsTokens)
                && bufHeadNoCarry.any { owner.isMeaningful(it) }
            ) {
                // emit up to the anchor keyword
                emit(bufHeadNoCarry)
                buf.keepOnlyCarry()
            }

            // add the current node if we have enough space
            if (buf.totalSize + currentNode.contentSize <= maxBlockSize * params.sizeSoftMargin) {
                // The soft margin lets a buffer run past maxBlockSize: with 1000 and 1.2 it may
                // reach 1200.
                buf.add(currentNode)
                continue
            }

            // too big to fit into the current buffer, but fits into a block of its own
            if (currentNode.contentSize <= maxBlockSize) {
                emit(buf.toList())
                buf.resetWith(currentNode)
                continue
            }

            // if non-atomic node is too big to be fit into a buffer, we kick it out of
            // the stack and try to split into its children parsable nodes
            if (!isIn(currentNode.type, owner.atomicDeclarationTokens)) {
                val splitNodes = owner.splitOversizedLeaf(currentNode, maxBlockSize, path)
                    .toList().reversed()
                // A split that returns the node's own text would be pushed back and split again
                // forever.
                require(!splitNodes.any { it.text == currentNode.text })
                nodeStack.addAll(splitNodes)
                continue
            }

            if (!buf.isEmpty()) {
                emit(buf.toList())
                buf.clear()
            }
            // Oversized atomic nodes are emitted alone, even though they exceed maxBlockSize.
            emit(listOf(currentNode))
        }

        if (!buf.isEmpty()) {
            emit(buf.toList())
        }
    }
}
