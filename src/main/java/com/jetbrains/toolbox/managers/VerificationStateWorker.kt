/*
 * Verifies a downloaded package against the checksums listed for its build. The Verifying-state
 * worker delegates to verifyChecksums. On any result other than VerificationSuccessful it deletes
 * the downloaded file, and it logs a failed delete instead of throwing. verifyChecksums streams
 * the file through a digest for each entry with a supported algorithm. It fails at the first
 * mismatch or read error, and also fails when no entry could be checked.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.extensions.toHex
import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.platform.security.SHA256
import com.jetbrains.toolbox.platform.security.SHA512
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import java.security.MessageDigest
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class VerificationStateWorker(private val fileSystem: FileSystem) : ChannelStateWorker<ChannelState.Verifying> {
    override val state = ChannelState.Verifying::class

    override suspend fun handle(state: ChannelState.Verifying): ChannelEvent = with(state) {
        // The build's checksums are checked against the downloaded file.
        val result = verifyChecksums(fileSystem, file, build.build.checksums)
        if (result != ChannelEvent.VerificationSuccessful) {
            Logger.error("Verification failed: $file")

            try {
                fileSystem.delete(state.file)
            } catch (e: Exception) {
                Logger.error(e, "Failed to delete ${state.file}")
            }
        }
        result
    }
}

/**
 * Verifies the checksum of the file against the provided expected [checksums].
 */
internal fun verifyChecksums(fileSystem: FileSystem, file: Path, checksums: List<RemoteChecksum>): ChannelEvent {
    // Without this flag, an empty list, or one with only unknown algorithms, would count as
    // verified.
    var checked = false

    for (checksum in checksums) {
        // Names are matched exactly, so for example "SHA-256" maps to null and that entry is
        // skipped.
        val alg: MessageDigest? = when (checksum.alg) {
            "sha-256" -> SHA256
            "sha-512" -> SHA512
            else -> null
        }

        if (alg == null) {
            Logger.warn("Hash ${checksum.alg} is not supported")
            continue
        }

        checked = true

        val actualChecksum = try {
            // The file is reopened for each checksum, so a list holding both algorithms reads it
            // twice.
            fileSystem.source(file).buffer().use { source ->
                val buff = ByteArray(1024 * 1024)
                do {
                    // The 1 MiB buffer is reused; a read of zero or fewer bytes marks the end of
                    // the file.
                    val bytesRead = source.read(buff)
                    if (bytesRead <= 0) break
                    alg.update(buff, 0, bytesRead)
                } while (true)
            }

            // MessageDigest.digest() resets the digest after producing the value, so the same
            // instance can be used again.
            alg.digest().toHex()
        } catch (e: Exception) {
            Logger.error(e, "Cannot compute checksum for $file")
            return ChannelEvent.VerificationFailed
        }

        // The comparison ignores case, so hex letters in either case in the listed value still
        // match.
        if (!checksum.value.equals(actualChecksum, true)) {
            Logger.error("Wrong checksum for $file expect ${checksum.value} got $actualChecksum")
            return ChannelEvent.VerificationFailed
        } else {
            Logger.info("Correct checksum for $file (${checksum.value})")
        }
    }

    if (!checked) {
        Logger.error("No supported checksums provided for the package")
        return ChannelEvent.VerificationFailed
    }

    return ChannelEvent.VerificationSuccessful
}
