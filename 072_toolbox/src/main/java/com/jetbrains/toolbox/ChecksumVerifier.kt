/*
 * Checks a file against expected size and digests. An fR is wrapped as an ArchiveSource, so it
 * goes through the same size-then-digest path as any other source. Separately, sharesEntry reports
 * whether two artifacts' checksum lists have any entry in common.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object ChecksumVerifier {
    fun verifySource(entrySource: EntrySource, file: File) {
        Checksums.verifySize(entrySource, file)
        Checksums.verifyDigests(entrySource, file)
    }

    fun verifyArchive(archiveObject: fR, file: File) {
        val source: ArchiveSource = Checksums.asSource(archiveObject)
        verifySource(source, file)
    }

    fun sharesEntry(dirArtifact: Artifact, archiveObject: Artifact): Boolean {
        // Get entries from both sources
        val dirEntries: List<KeyValuePair> =
            Checksums.fromDirectory(dirArtifact).listEntries()
        val archiveEntries: List<KeyValuePair> =
            Checksums.fromDirectory(archiveObject).listEntries()

        // Check if any entry is common between the two lists
        for (dirEntry: KeyValuePair in dirEntries) {
            for (archiveEntry: KeyValuePair in archiveEntries) {
                // Matches are judged by KeyValuePair's equals. The loop returns at the first match
                // and otherwise compares every pair of entries across the two lists.
                if (dirEntry == archiveEntry) {
                    return true
                }
            }
        }
        return false
    }
}
