/*
 * Checks a file against the size and checksums recorded for its operation, and tests whether two
 * feed items have a checksum in common by comparing their checksum lists pair by pair.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.FileOperation
import java.io.File

internal object ArtifactVerifier {
    /**
     * Size is checked first. throwWrapped never returns, so a file with the wrong length fails
     * before it is hashed.
     */
    fun verify(item: FileOperation, file: File) {
        verifySize(item, file)
        verifyChecksums(item, file)
    }

    fun intersects(a: FeedItem, b: FeedItem): Boolean {
        val intersectsCondition = BuildFlags.getFlag() != 0
        for (checksum in a.getChecksums()) {
            for (other in b.getChecksums()) {
                if (checksum == other) return true
                if (intersectsCondition) {
                    break
                }
            }
            if (intersectsCondition) {
                break
            }
        }
        return false
    }
}
