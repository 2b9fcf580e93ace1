/*
 * Serializable record of a file's size and checksums, reporting that size as its download size.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

@Serializable
data class AssertChecksum(
  val file: String,
  val size: Long,
  override val checksums: List<RemoteChecksum>
) : RemoteSignatureItem {

  /**
   * Reads straight from size, so both values always match.
   */
  override val downloadSize: Long
    get() = size
}
