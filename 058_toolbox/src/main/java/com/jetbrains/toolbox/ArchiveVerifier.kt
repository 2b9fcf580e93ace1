package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.io.File

/**
 * Verifies archives based on their metadata.
 */
object ArchiveVerifier {

    /**
     * Verifies the size and digest of `file` using precomputed digests from `source`.
     *
     * @see ArchiveUtils.verifyDigests
     */
    fun verifyEntries(
        source: ItemSource,
        file: File,
    ) {
        ArchiveUtils.verifySize(source, file)
        ArchiveUtils.verifyDigests(source, file)
    }

    /**
     * Verifies the size and digest of `file` using metadata from `source`.
     *
     * @see ArchiveUtils.verifySize
     * @see ArchiveUtils.verifyDigests
     */
    fun verifyFile(
        source: fR,
        file: File,
    ) {
        verifyEntries(ArchiveUtils.wrapEntries(source), file)
    }

    /**
     * Checks if two [ProductEntry] share at least one digest entry in common.
     *
     * @see ArchiveUtils.readDigestEntries
     */
    fun sharesEntry(a: ProductEntry, b: ProductEntry): Boolean {
        val itemsA = ArchiveUtils.fromArchiveFile(a).items
        val itemsB = ArchiveUtils.fromArchiveFile(b).items
        return itemsA.any {
            itemsB.contains(it)
        }
    }

}
