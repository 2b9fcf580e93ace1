/*
 * Resolves a subdirectory name against the project directory, then starts top-down indexing of
 * that directory with both nodes unchanged.
 */
package ai.grazie.code.indexing.index.raptor

import ai.grazie.code.indexing.model.raptor.RaptorNode
import kotlinx.coroutines.CoroutineScope

internal suspend fun RaptorSecondPassTopToBottom.indexSubdirectoryFromTop(
    scope: CoroutineScope, directory: String,
    node: RaptorNode, previousPassNode: RaptorNode,
) {
    // Unlike indexFileFromTop, the directory string is first resolved against projectDir.
    val dirPath = projectDir.resolve(directory)
    indexDirectoryFromTop(scope, dirPath, node, previousPassNode)
}
