/*
 * Passes a file's path straight into the top-down directory indexing step, with both RAPTOR nodes
 * unchanged.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.raptor.RaptorNode
import ai.grazie.code.indexing.types.JVMNamedFile
import kotlinx.coroutines.CoroutineScope

internal suspend fun RaptorSecondPassTopToBottom.indexFileFromTop(
    scope: CoroutineScope, file: JVMNamedFile,
    node: RaptorNode, previousPassNode: RaptorNode,
) {
    // The file path is handed to indexDirectoryFromTop as-is, with no resolution against
    // projectDir.
    indexDirectoryFromTop(scope, file.path, node, previousPassNode)
}
