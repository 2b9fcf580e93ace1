/*
 * Reads a message map on the launcher's scope and sends it into the launcher's channel, rethrowing
 * any IllegalStateException unchanged.
 */
package com.jetbrains.toolbox.interop.nativebridge

internal class NativeGuiRunBlocking(private val launcher: NativeGuiProcess) {
    suspend operator fun invoke() { try { launcher.channel.send(readMessageMap(launcher.scope)) } catch (e: IllegalStateException) { throw rethrow(e) } }
    companion object {
      private inline fun rethrow(e: IllegalStateException): IllegalStateException = e
    }
}
