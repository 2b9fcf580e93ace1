/*
 * Returns the buffer of the result of pump.outbox.Za(), or null if that result is null, rethrowing
 * IllegalStateException as is.
 */
package com.jetbrains.toolbox.interop.nativebridge

internal class NativePumpReadBytes(private val pump: NativePump) {
    suspend operator fun invoke(): ByteArray? { try { return pump.outbox.Za()?.buffer } catch (e: IllegalStateException) { throw rethrow(e) } }
    companion object {
      private inline fun rethrow(e: IllegalStateException): IllegalStateException = e
    }
}
