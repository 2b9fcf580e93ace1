package ai.grazie.code.indexing.chunk.splitter

import ai.grazie.code.indexing.model.index.MetaKey

interface FileSplitter<Path> {
    /**
     * Returns the ID of this splitter.
     */
    val id: FileSplitterId

    /**
     * Splits the content of a file into chunks.
     * @param content The content of the file.
     * @param removeNewLines If true, newline characters are replaced with space characters.
     * @param path The path of the file.
     */
    suspend fun split(content: String, removeNewLines: Boolean, path: Path): List<Chunk>

    /**
     * offsetRange is inclusive on both ends: a chunk at offset 10 of length 5 spans 10..14. meta
     * defaults to empty.
     */
    class Chunk(
        val offsetRange: UIntRange,
        val content: String,
        val meta: Map<MetaKey, String> = emptyMap(),
    )
}
