/*
 * Re-summarizes one code chunk using its parent node, stores the summary as a RAPTOR chunk node,
 * writes the prompt and answer to a dump file, then returns them.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.index.IndexableEntity
import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.provider.AnswerWithPrompt
import ai.grazie.code.indexing.types.IndexableChunk
import java.nio.file.Path

internal suspend fun RaptorSecondPassTopToBottom.summarizeAndStoreChunk(
    chunk: IndexableEntity, parentNode: RaptorNode, currentPath: Path,
): AnswerWithPrompt? {
    // Any IndexableEntity that is not an IndexableChunk throws ClassCastException here. Past this
    // line, chunk is smart-cast, so its id.sourcePosition is usable.
    chunk as IndexableChunk

    // A null result returns early, so nothing is logged, stored or dumped.
    val prompt = resummarizeChunk(chunk, parentNode) ?: return null

    RaptorSecondPassTopToBottom.logger.info { "Store chunk $currentPath ${chunk.id.sourcePosition.startOffset}-${chunk.id.sourcePosition.endOffset}" }
    // A single chunk node holds the start and end offsets and the new summary.
    val nodes = listOf(
        RaptorNode.chunk(
            path = currentPath.toString(),
            startOffset = chunk.id.sourcePosition.startOffset,
            endOffset = chunk.id.sourcePosition.endOffset,
            summary = prompt.answer,
        )
    )
    apiClient.storeRaptorNodes(indexDescriptor, snapshot, nodes, buildVectors)

    // Putting the start offset in the suffix gives each chunk of a file its own dump.
    fileDumper.writeFile(
        path = currentPath.toString(),
        promptWithAnswer = prompt,
        suffix = "${chunk.id.sourcePosition.startOffset}.v2",
    )

    return prompt
}
