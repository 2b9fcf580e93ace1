/*
 * Applies file checks and compares checksums. verifyItem runs FileChecksumVerifier's size check
 * and then its digest checks on one file, and sharesChecksum looks for a checksum entry common to
 * two manifests.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.EventBatch
import java.io.File

public object ItemVerifier {

   public fun verifyItem(item: EventBatch, file: File) {
      FileChecksumVerifier.checkSize(item, file)
      FileChecksumVerifier.checkDigests(item, file)
   }

   // True when both manifests list at least one equal checksum entry.
   public fun sharesChecksum(first: AppManifest, second: AppManifest): Boolean {
      val firstChecksums = first.events
      val secondChecksums = second.events
      for (checksum in firstChecksums) {
         for (other in secondChecksums) {
            // Entries are compared with equals across every pair; if either list is empty, the
            // result is false.
            if (checksum == other) {
               return true
            }
         }
      }

      return false
   }
}
