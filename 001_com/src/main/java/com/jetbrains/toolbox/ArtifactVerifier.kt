/*
 * Verifies a file against a PatchContents record: size first, then hashes.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.PatchContents
import java.io.File

object ArtifactVerifier {
  fun verify(item: PatchContents, file: File) {
    checkSize(item, file)
    checkHashes(item, file)
  }

  fun sharesHash(a: AppDescriptor, b: AppDescriptor): Boolean {
    // True if any entry of a is in b; false when either list is empty.
    return a.entries.any { b.entries.contains(it) }
  }
}
