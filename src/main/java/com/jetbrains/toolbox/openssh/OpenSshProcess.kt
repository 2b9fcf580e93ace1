/*
 * Contract for an OpenSSH process: start it, feed or close its input, read output, error output
 * and events as flows, await an Int result, then close.
 */
package com.jetbrains.toolbox.openssh

import java.io.InputStream
import kotlinx.coroutines.flow.Flow

interface OpenSshProcess {
    val id: String
    suspend fun start()
    val isFinished: Boolean
    suspend fun awaitFinished(): Int
    fun consumeInput(stream: InputStream)
    fun consumeInput(bytes: ByteArray)
    fun closeInput()
    suspend fun getOutput(): Flow<String>
    suspend fun getErrorOutput(): Flow<String>
    val events: Flow<SshEvent>
    fun close(force: Boolean = false)
    val dynamicForwardingPort: Int?
}
