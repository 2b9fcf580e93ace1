/*
 * Decides whether this process becomes the main instance, which owns the Unix domain socket
 * server, or only talks to one as a secondary. The constructor rejects a socket path that is too
 * long, and secondary() just wraps the path in a SecondaryInstance. main() loops: it tries to get
 * a server channel and, if the platform lacks domain sockets, returns a no-op main instance. When
 * no channel comes back, it pings the current holder through a SecondaryInstance; if nobody
 * answers, it deletes the stale socket file and tries again.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.AppFlavor
import com.jetbrains.toolbox.common.UnixDomainSocketsUtil
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.ConnectException
import java.nio.file.Files
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.tinylog.Level

class IpcInstanceFactory(
    private val logger: BootstrapLogger,
    private val currentPid: Long,
    ipcServiceSocketPath: okio.Path,
    private val socketTimeout: Duration = 5.seconds
) {

    companion object {
        const val BUFFER_CAPACITY = 16 * 1024
    }

    private val socketPath = ipcServiceSocketPath.toNioPath()

    init {
        require(UnixDomainSocketsUtil.isValidPath(ipcServiceSocketPath)) {
            // The message lambda runs only when the path check fails, so tinylog logging is
            // started just before the IllegalArgumentException is thrown.
            logger.startLoggingWithTinyLog(AppFlavor.SecondaryInstance)
            "Unix domain socket path is too long: ${socketPath.toAbsolutePath()}"
        }
    }

    fun secondary(): SecondaryInstance {
        return SecondaryInstance(logger, currentPid, socketPath, socketTimeout)
    }

    suspend fun main(selfCheckInterval: Duration = 10.seconds): MainInstance {
        logger.info("pid: $currentPid")
        val maxAttempts = 10

        var attempt: Int = 1
        // Each stale-socket cleanup uses up one of the 10 rounds.
        while (attempt <= maxAttempts) {
            val serverChannel = try {
                MainInstanceImpl.tryGetServerChannel(logger, socketPath)
            } catch (e: IpcUdsNotSupportedException) {
                logger.warn(e, "UDS is not supported on this platform, will use a no-op main instance. No external messages will be received.")
                return MainInstanceNoOpFake(logger)
            }

            // got the server channel, so we own this thing
            if (serverChannel != null) {
                logger.info("Instance type: main")
                logger.info("Acquired server channel")
                return MainInstanceImpl(logger, currentPid, serverChannel, socketPath, socketTimeout, selfCheckInterval)
            }

            // see if there is a main instance that answers our healthcheck request
            try {
                logger.info("checking if the main instance is alive")
                val secondaryInstance = SecondaryInstance(logger, currentPid, socketPath, socketTimeout)
                val alivePid = secondaryInstance.getMainInstancePid(Level.TRACE)
                // A main instance that answers ends the search: on Windows with an exception
                // carrying its pid, elsewhere with an IllegalStateException.
                if (OS.isWindows) throw IpcMainInstanceIsAlreadyRunningException(alivePid)
                else error("main instance is alive (pid=$alivePid), cannot bind twice")
            } catch (e: ConnectException) {
                // nobody answered: clean up the socket file and retry
                Files.deleteIfExists(socketPath)
            }

            attempt++
        }

        // Reached only after all 10 rounds end with a ConnectException and a file deletion.
        error("failed to bind or exchange healthcheck message with the main instance in $maxAttempts attempts")
    }
}
