/*
 * Checks a downloaded file against its remote checksums and returns a verification success or
 * failure event. Each checksum with a supported algorithm is recomputed over the file and
 * compared. The first mismatch or read error fails at once. Unsupported algorithms are skipped
 * with a warning, and success needs at least one supported checksum to match.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.common.security.SHA256
import com.jetbrains.toolbox.common.security.SHA512
import com.jetbrains.toolbox.common.security.computeDigest
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.tools.model.ChannelEvent
import java.security.MessageDigest
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

fun verifyChecksums(fileSystem: FileSystem, file: Path, checksums: List<RemoteChecksum>): ChannelEvent {
    // Stays false when the list is empty or holds only unsupported algorithms, so such input fails
    // below rather than passing unchecked.
    var verified = false

    checksums.forEach { checksum ->
        val messageDigest: MessageDigest? = when (checksum.alg) {
            "sha-256" -> SHA256
            "sha-512" -> SHA512
            else -> {
                Logger.warn("Hash ${checksum.alg} is not supported")
                null
            }
        }

        if (messageDigest != null) {
            val actualChecksum = try {
                messageDigest.computeDigest(fileSystem, file).toHex()
            } catch (exception: Exception) {
                Logger.error(exception, "Cannot compute checksum for $file")
                return ChannelEvent.VerificationFailed
            }

            // The true argument ignores case, so hex digits in either case compare equal.
            if (!checksum.value.equals(actualChecksum, true)) {
                Logger.error("Wrong checksum for $file expect ${checksum.value} got $actualChecksum")
                return ChannelEvent.VerificationFailed
            } else {
                Logger.info("Correct checksum for $file (${checksum.value})")
                verified = true
            }
        }
    }

    if (!verified) {
        Logger.error("No supported checksums provided for the package")
        return ChannelEvent.VerificationFailed
    }
    return ChannelEvent.VerificationSuccessful
}
