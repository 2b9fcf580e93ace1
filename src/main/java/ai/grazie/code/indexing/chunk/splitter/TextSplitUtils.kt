package ai.grazie.code.indexing.chunk.splitter

import ai.grazie.code.indexing.chunk.splitter.FileSplitter.Chunk

/**
 * Splits a text into chunks that are less than or equal to a certain maximum size.
 * The splitter is line-based, so it will try to keep lines intact given maxChunkSize.
 */
fun splitTextByNewlines(text: String, maxChunkSize: Int): List<Chunk> {
    val chunks = mutableListOf<Chunk>()
    var currentStartOffset = 0u
    var currentChunk = StringBuilder()

    // Offsets count one newline per line break: "ab\ncd" with limit 3 gives chunks 0..1 and 3..4.
    text.lines().forEachIndexed { index, line ->
        val lineLength = line.length + if (index > 0) 1 else 0  // Account for newline character (but not for the first line)

        // If adding this line to the current chunk goes over max_chunk_size, finalize the current chunk
        if (currentChunk.length + lineLength > maxChunkSize && currentChunk.isNotEmpty()) {
            currentStartOffset = flushChunk(chunks, currentStartOffset, currentChunk)
        }

        // If a single line exceeds max_chunk_size, force-split it
        if (lineLength > maxChunkSize) {
            // The builder is empty here, because a line this long always triggers the flush above
            // when text was pending.
            val chunksToAdd = line.chunked(maxChunkSize)
            chunksToAdd.forEachIndexed { index, value ->
                currentChunk.append(value)
                // Pieces of one line are contiguous, so only the last piece adds 1 for the newline
                // after it.
                currentStartOffset = flushChunk(chunks, currentStartOffset, currentChunk, index != chunksToAdd.lastIndex)
            }
        } else {
            // Add line to the current chunk
            if (currentChunk.isNotEmpty()) currentChunk.append("\n")
            else if (line.isEmpty()) currentStartOffset += 1u  // Skip the newline after an empty line that starts a chunk
            currentChunk.append(line)
        }
    }


    // Flush remaining chunk if any
    if (currentChunk.isNotEmpty()) {
        // Empty text gives an empty list, since its single empty line leaves the builder empty.
        chunks.add(createChunk(currentStartOffset, currentChunk))
    }

    return chunks
}

/**
 * Saves the current chunk to the list of [chunkList] and resets the [chunk].
 * If [ignoreSeparator] is true, the separator is not added to the start offset.
 * Returns the offset of the new chunk, increasing the [startOffset] by the length of the [chunk].
 */
private fun flushChunk(chunkList: MutableList<Chunk>, startOffset: UInt, chunk: StringBuilder, ignoreSeparator: Boolean = false): UInt {
    chunkList.add(createChunk(startOffset, chunk))
    // The extra 1 skips the newline that separates this chunk from the next.
    val newOffset = startOffset + chunk.length.toUInt() + (if (ignoreSeparator) 0u else 1u)
    chunk.clear()
    return newOffset
}

private fun createChunk(startOffset: UInt, chunk: StringBuilder) = Chunk(
    startOffset..(startOffset + chunk.length.toUInt() - 1u),
    chunk.toString(),
)
