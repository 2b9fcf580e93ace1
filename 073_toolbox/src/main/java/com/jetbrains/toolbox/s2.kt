/*
 * Hands the owner's downloader a FilePathUpdater built from the given file and value.
 */
package com.jetbrains.toolbox

import c.a.Bv
import java.io.File

internal suspend fun Bv.fileSaveLambda(
    owner: CertificateTrustStore,
    file: File,
    value: String
) {
    val downloader = owner.getDownloader()
    downloader.update(FilePathUpdater(file, value))
}
