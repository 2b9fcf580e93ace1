package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.logic.RemoteSignatureItem
import com.jetbrains.toolbox.network.ApplicationPackageVerifier
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger

class VerificationStateWorker(private val fileSystem: FileSystem) : ChannelStateWorker<ChannelState.Verifying> {
    override val state = ChannelState.Verifying::class

    override suspend fun handle(state: ChannelState.Verifying): ChannelEvent = with(state) {
        try {
            // The verifier sees only the build's checksums and download size, wrapped in an ad hoc
            // RemoteSignatureItem.
            ApplicationPackageVerifier.verify(object : RemoteSignatureItem {
                override val checksums: List<RemoteChecksum>
                    get() = build.build.checksums
                override val downloadSize: Long
                    get() = build.build.downloadSize
            }, file)
            ChannelEvent.VerificationSuccessful
        } catch (e: Exception) {
            Logger.error("Verification failed: ${e.message}")

            // The unverified file is deleted. A delete failure is only logged, so
            // VerificationFailed is still returned.
            try {
                fileSystem.delete(state.file)
            } catch (e: Exception) {
                Logger.error(e, "Failed to delete ${state.file}")
            }

            ChannelEvent.VerificationFailed
        }
    }
}
