package com.jetbrains.toolbox.openssh

import java.io.InputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Wraps one ssh process: input is fed in, while output, error output and events are read as flows.
 */
interface SshProcess {
    val id: String
    val command: Array<String>
    val isFinished: Boolean

    suspend fun awaitFinished(): Int

    fun consumeInput(input: InputStream)

    /**
     * Overload of the stream variant for input already held in memory.
     */
    fun consumeInput(input: ByteArray)

    /**
     * Closes the input stream of the wrapped [Process]
     */
    fun closeInput()

    /**
     * Returns a cold flow of [Process]'s output stream, flushed per line of the output
     */
    suspend fun getOutput(): Flow<String>

    /**
     * Returns a cold flow of [Process]'s error output stream, flushed per line of the output
     */
    suspend fun getErrorOutput(): Flow<String>

    /**
     * Returns a cold flow of SSH events
     */
    val events: Flow<SshEvent>

    fun close(force: Boolean)

    /**
     * Dynamic forwarding port alias, if present
     * ssh -D
     */
    val dynamicForwardingPort: Int?
    /**
     * List of handled errors.
     */
    val errors: StateFlow<List<SshError>>
}
