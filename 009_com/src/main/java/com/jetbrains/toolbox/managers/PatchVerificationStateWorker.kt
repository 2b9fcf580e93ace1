package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import okio.FileSystem
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

/**
 * Checks each downloaded patch file against the checksums and download size of its build. Any
 * failure deletes that file and ends the run.
 */
class PatchVerificationStateWorker(private val fileSystem: FileSystem) :
        ChannelStateWorker<ChannelState.PatchVerifying> {
    override val state: KClass<ChannelState.PatchVerifying>
        get() = ChannelState.PatchVerifying::class

    override suspend fun handle(state: ChannelState.PatchVerifying): ChannelEvent {
        // Stops at the first patch that fails, so later patches are left unchecked. An empty list
        // yields VerificationSuccessful.
        state.patches.forEach { (build, path) ->
            try {
                // The size and checksums of the patch file, by the built checks (network has no ApplicationPackageVerifier).
                check(fileSystem.metadata(path).size == build.downloadSize) { "Wrong size of $path, expected ${build.downloadSize}" }
                check(verifyChecksums(fileSystem, path, build.checksums) == ChannelEvent.VerificationSuccessful) { "Wrong checksum of $path" }
            } catch (e: Exception) {
                Logger.error("Verification failed: ${e.message}")
                try {
                    // A failed delete is only logged, so the result stays VerificationFailed.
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
