/*
 * Checks a downloaded file against remote signature data, and compares feed items by their
 * checksums.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.RemoteSignatureItem
import java.io.File

object ApplicationPackageVerifier {
    internal fun verify(cs: RemoteSignatureItem, file: File) {
        // The size is checked before the checksums.
        verifyFileSize(cs, file)
        verifyChecksums(cs, file)
    }

    fun isSameBySignature(rm1: RemoteFeedItem, rm2: RemoteFeedItem): Boolean {
        val cs1 = rm1.checksums
        val cs2 = rm2.checksums
        // True on the first equal pair; an empty list on either side gives false.
        for (a in cs1) {
            for (b in cs2) {
                if (a == b) return true
            }
        }
        return false
    }
}
