/*
 * Splits a leaf slice with too much text into smaller slices and emits them to this collector.
 * Whole lines are packed into a buffer up to maxBlockSize, and the buffer is flushed as one slice
 * when the next line won't fit. A line longer than the limit is cut into pieces of maxBlockSize
 * characters. startOffset tracks where each slice begins in the source.
 */
package ai.grazie.code.indexing.chunk

import ai.grazie.code.indexing.chunk.CodeDeclarationExtractorBase.SyntaxNodeSlice
import kotlinx.coroutines.flow.FlowCollector

private suspend fun <Path : Any, BaseSyntaxElement> FlowCollector<SyntaxNodeSlice<Path, BaseSyntaxElement>>.splitOversizedLeaf(
  node: SyntaxNodeSlice<Path, BaseSyntaxElement>,
  maxBlockSize: Int,
  base: CodeDeclarationExtractorBase<Path, BaseSyntaxElement>,
  path: Path
) {
  val linesBuffer = StringBuilder()
  var startOffset = node.startOffset

  suspend fun emitSlice(text: String) {
    val (leadingWhitespace, trailingWhitespace) = base.getWhitespaceOffsets(text)
    emit(
      SyntaxNodeSlice(
        node.node, path, node.depth, text.trim(),
        startOffset + leadingWhitespace,
        startOffset + text.length - trailingWhitespace
      )
    )
  }

  for (line in node.textAsStr.lines()) {
    if (linesBuffer.length + line.length <= maxBlockSize) {
      linesBuffer.append(line).append('\n')
      continue
    }

    if (linesBuffer.isNotEmpty()) {
      emitSlice(linesBuffer.toString())
      // The buffer length counts one newline per buffered line, which matches the newlines
      // consumed from the source text.
      startOffset += linesBuffer.length
      linesBuffer.clear()
    } // else we're dealing with oversized line

    if (line.length <= maxBlockSize) {
      linesBuffer.append(line).append('\n')
      continue
    }

    // oversized line
    for (linePart in line.chunked(maxBlockSize)) {
      emitSlice(linePart)
      startOffset += linePart.length
    }
    startOffset += 1 // the '\n' after the oversized line
  }

  // Any lines still buffered after the loop become the final slice.
  if (linesBuffer.isNotEmpty()) {
    emitSlice(linesBuffer.toString())
  }
}
