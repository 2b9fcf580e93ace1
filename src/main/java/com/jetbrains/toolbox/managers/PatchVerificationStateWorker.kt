/*
 * Checks every downloaded patch file against its build's checksums and download size before
 * patching goes on. The first file that fails is deleted and ends the check with
 * VerificationFailed, so later files stay unchecked. With no patches the result is
 * VerificationSuccessful.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.feed.RemoteChecksum
import com.jetbrains.toolbox.feed.logic.RemoteSignatureItem
import com.jetbrains.toolbox.network.ApplicationPackageVerifier
import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

class PatchVerificationStateWorker(private val fileSystem: FileSystem) :
        ChannelStateWorker<ChannelState.PatchVerifying> {
    override val state: KClass<ChannelState.PatchVerifying>
        get() = ChannelState.PatchVerifying::class

    override suspend fun handle(state: ChannelState.PatchVerifying): ChannelEvent {
        state.patches.forEach { (build, path) ->
            try {
                ApplicationPackageVerifier.verify(
                    object : RemoteSignatureItem {
                        override val checksums: List<RemoteChecksum>
                            get() = build.checksums

                        override val downloadSize: Long
                            get() = build.downloadSize
                    }, path)
            } catch (e: Exception) {
                Logger.error("Verification failed: ${e.message}")
                // A failed delete is only logged, and the result stays VerificationFailed.
                try {
                    fileSystem.delete(path)
                } catch (e: Exception) {
                    Logger.error(e, "Failed to delete $path")
                }
                return ChannelEvent.VerificationFailed
            }
        }
        return ChannelEvent.VerificationSuccessful
    }

}
