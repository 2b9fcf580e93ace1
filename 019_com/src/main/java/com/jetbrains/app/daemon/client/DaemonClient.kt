/*
 * Closeable client contract: awaitConnected suspends and yields a DaemonApi or null, and the
 * companion factory returns a DaemonClientImpl.
 */
package com.jetbrains.app.daemon.client

import com.jetbrains.app.daemon.client.ktor.DaemonApi
import com.jetbrains.app.daemon.logger.Logger

interface DaemonClient : AutoCloseable {
    suspend fun awaitConnected(): DaemonApi?

    companion object {
        fun daemonClient(logger: Logger, jvmDebug: Boolean, extractor: DaemonExtractor): DaemonClient =
            DaemonClientImpl(logger, jvmDebug, extractor)
    }
}
