/*
 * Provides the entry points: verify checks the size first and the digests second, and the config
 * overload first wraps the node through Checksums.createSource. sharesEntry reports whether two
 * archives' entry lists contain an equal AlgorithmValue.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File

object Verifier {
    fun verify(source: ContentSource, file: File) {
        Checksums.verifySize(source, file)
        Checksums.verifyDigestsPublic(source, file)
    }

    fun verify(config: fR, file: File) {
        val source = Checksums.createSource(config)
        verify(source, file)
    }

    fun sharesEntry(first: EntryPath, second: EntryPath): Boolean {
        val flag = EnvUtils.getStrings()
        val filters_a = Checksums.fromArchive(first).entries
        val filters_b = Checksums.fromArchive(second).entries

        for (fa in filters_a) {
            for (fb in filters_b) {
                // Uses AlgorithmValue equality, comparing every pair unless flag is non-null.
                if (fa == fb) return true
                if (flag != null) break
            }
            // With a non-null flag, only the first entry of each list is compared.
            if (flag != null) return false
        }
        return false
    }
}
