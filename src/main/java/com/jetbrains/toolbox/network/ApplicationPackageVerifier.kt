package com.jetbrains.toolbox.network

import com.jetbrains.toolbox.feed.logic.RemoteSignatureItem
import com.jetbrains.toolbox.managers.verifyChecksums
import com.jetbrains.toolbox.tools.model.ChannelEvent
import okio.FileSystem
import okio.Path

/** Checks a downloaded or patched file against its item's size and checksums; throws when it does not match. */
object ApplicationPackageVerifier {
    fun verify(item: RemoteSignatureItem, path: Path) {
        val size = FileSystem.SYSTEM.metadata(path).size
        check(size == item.downloadSize) { "Wrong size of $path: $size, expected ${item.downloadSize}" }
        check(verifyChecksums(FileSystem.SYSTEM, path, item.checksums) == ChannelEvent.VerificationSuccessful) { "Wrong checksum of $path" }
    }
}
