/*
 * Calls e() on the pump's bootstrap channel, casts the result to MessageBytes, and returns its
 * data, or null when the result is null.
 */
package com.jetbrains.toolbox.interop.nativegui

internal class NativePumpDataReader(private val owner: NativeGuiPump) {
  suspend fun run(): ByteArray? {
    val potentialPacket = owner.bootstrapChannel.e() as MessageBytes?
    val data = potentialPacket?.data
    return data
  }
}
