/*
 * Checks a file against a list of remote checksums, supporting only SHA-256 and SHA-512.
 * Unsupported algorithms are skipped with a warning. A digest error or a mismatch fails at once,
 * and success needs at least one supported digest to match.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.security.computeDigest
import com.jetbrains.toolbox.platform.security.SHA256
import com.jetbrains.toolbox.platform.security.SHA512
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.RemoteChecksum

import kotlin.text.toHexString

import okio.FileSystem
import okio.Path

import org.jetbrains.annotations.VisibleForTesting
import org.tinylog.kotlin.Logger

@VisibleForTesting
internal fun verifyChecksums(fileSystem: FileSystem, file: Path, checksums: List<RemoteChecksum>): ChannelEvent {
  // This is set only by a matching supported digest, so an empty list or one with only unsupported
  // algorithms ends in VerificationFailed.
  var verified = false
  for (checksum in checksums) {

    when (checksum.alg.lowercase()) {
      "sha-256" -> SHA256
      "sha-512" -> SHA512
      else -> null
    }?.let { alg ->
      val actualChecksum = try {
        computeDigest(alg, fileSystem, file).toHexString()
      } catch (e: Exception) {
        Logger.error(e, "Cannot compute checksum for $file")
        return ChannelEvent.VerificationFailed
      }

      // The comparison ignores case, so the expected hex may use either letter case.
      if (checksum.value.equals(actualChecksum, ignoreCase = true)) {
        Logger.info("Correct checksum for $file (${checksum.value})")
        verified = true
      } else {
        Logger.error("Wrong checksum for $file expect ${checksum.value} got $actualChecksum")
        return ChannelEvent.VerificationFailed
      }
    } ?: run {
      Logger.warn("Hash ${checksum.alg} is not supported")
    }
  }

  if (!verified) {
    Logger.error("No supported checksums provided for the package")
    return ChannelEvent.VerificationFailed
  }
  return ChannelEvent.VerificationSuccessful
}
