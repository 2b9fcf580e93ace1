package com.jetbrains.toolbox.feed.logic

import com.jetbrains.toolbox.feed.AssertChecksum
import com.jetbrains.toolbox.feed.RemoteChecksum

/** What a downloaded or patched file is checked against: its checksums and its size. */
interface RemoteSignatureItem {
  val checksums: List<RemoteChecksum>
  val downloadSize: Long
}

/** A patch's assertion about one file, as the item to check that file against. */
class AssertChecksumItem(private val assert: AssertChecksum) : RemoteSignatureItem {
  override val checksums: List<RemoteChecksum> get() = assert.checksums
  override val downloadSize: Long get() = assert.size
}
