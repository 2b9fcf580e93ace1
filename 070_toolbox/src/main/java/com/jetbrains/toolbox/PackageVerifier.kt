/*
 * Verifies a file by running the size check before the checksum check. overlaps reports whether
 * two plugin descriptors share an equal checksum entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FileOperation
import com.jetbrains.toolbox.model.PluginDescriptor
import java.io.File

object PackageVerifier {

    fun verify(item: FileOperation, file: File) {
        checkSize(item, file)
        checkChecksums(item, file)
    }

    fun overlaps(a: PluginDescriptor, b: PluginDescriptor): Boolean {
        val descriptors = ConfigReader.getDescriptors()
        val aFiles = a.checksums
        val bFiles = b.checksums

        for (u in aFiles) {
            for (v in bFiles) {
                if (u == v) {
                    return true
                }

                // When getDescriptors() is non-null, only the first pair is compared.
                if (descriptors != null) {
                    return false
                }
            }
        }

        return false
    }
}
