/*
 * Checks an archive file against expected content: its size first, then its digests, both through
 * PackageChecksums; a remote entry is wrapped into a key first.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object ArchiveVerifier {
    fun verifyPackage(contentKey: ContentKey, archive: File) {
        PackageChecksums.checkSize(contentKey, archive)
        PackageChecksums.checkEntries(contentKey, archive)
    }

    fun verifyPackage(entry: fR, archive: File) {
        verifyPackage(PackageChecksums.wrapEntry(entry), archive)
    }

    fun sharesEntry(entry: Item, stream: Item): Boolean {
        val entries = PackageChecksums.fromLocalArchive(entry).entries
        val otherEntries = PackageChecksums.fromLocalArchive(stream).entries
        // True only when at least one digest pair appears in both lists; an empty list on either
        // side gives false.
        return entries.any {
            otherEntries.any {
                other -> other == it
            }
        }
    }
}
