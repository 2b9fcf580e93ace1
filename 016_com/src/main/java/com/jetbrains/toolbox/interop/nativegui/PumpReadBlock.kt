/*
 * A suspend block that yields the data of whatever the pump sender's c() returns, or null when c()
 * returns null.
 */
package com.jetbrains.toolbox.interop.nativegui

import kotlinx.coroutines.CoroutineScope

internal class PumpReadBlock(private val pump: NativePump) :
    suspend (CoroutineScope) -> ByteArray? {

    override suspend fun invoke(scope: CoroutineScope): ByteArray? {
        return pump.getSender().c()?.getData()
    }
}
