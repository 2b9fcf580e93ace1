/*
 * Creates connection handles and tells the relay how to get the Toolbox Agent. deployToolboxAgent
 * picks one of three cases. If no distribution is available, it logs and returns. For a
 * downloadable source, it sends the redeploy flag and the URL. For a local snapshot, it streams
 * the file in 1 MiB binary frames, preceded by a size header and followed by the SHA-256. Each
 * control frame is a text prefix plus a value, sent as bytes. The handles share the mutex and the
 * pipe size defined here.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.common.io.bytes
import com.jetbrains.toolbox.gateway.ToolboxAgentDistribution
import com.jetbrains.toolbox.gateway.ToolboxAgentDistributionProvider
import com.jetbrains.toolbox.gateway.ToolboxAgentSource

import java.io.BufferedInputStream
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

import okhttp3.WebSocket

import okio.ByteString.Companion.toByteString

/**
 * connect to environment
 **/
class SpaceportAgentConnectionProvider(
    internal val pluginScope: CoroutineScope,
    private val agentProvider: ToolboxAgentDistributionProvider,
    internal val logger: Logger,
    internal val userId: String,
    internal val fetchRdConnectionInfo: suspend (String) -> RdConnectionInfo,
) {
    private companion object {
        // TBA Control Frame message types
        private const val tbaDeployMsg = "tba.deploy."
        /**
         * Each message is prefix plus value, for example tbaRedeployFlagMsg with true gives
         * "tba.redeploy.true".
         */
        private const val tbaUrlMsg = "tba.url."
        private const val tbaShaMsg = "tba.sha256."
        private const val tbaRedeployFlagMsg = "tba.redeploy."
    }

    /**
     * 64 * 1024 = 65536 bytes, used as the buffer of every PipedInputStream a handle creates.
     */
    internal val increasedPipeSize = 64 * 1024 // 64 KiB

    fun createAgentConnection(redeploy: Boolean): AgentConnectionHandle {
        return SpaceportAgentConnectionHandle(this, redeploy)
    }

    // One lock for all connections
    internal val reconnectionLock = Mutex()

    /**
     * The redeploy flag is sent only in the Downloadable branch, and the LocalSnapshot branch does
     * not pass it on.
     */
    internal suspend fun deployToolboxAgent(relayWebSocket: WebSocket, redeploy: Boolean) {
        val toolboxUrl = when (val toolboxAgentDistribution = agentProvider.get()) {
            is ToolboxAgentDistribution.Available -> toolboxAgentDistribution
            is ToolboxAgentDistribution.Unavailable -> {
                logger.error("Failed to get Toolbox Agent distribution")
                return
            }
        }

        when (val source = toolboxUrl.source) {
            is ToolboxAgentSource.Downloadable -> {
                logger.debug("Passing redeploy=$redeploy to Toolbox Agent")
                // Sending a ByteString makes OkHttp emit a binary frame, even though the content
                // is ASCII text.
                relayWebSocket.send((tbaRedeployFlagMsg + redeploy).toByteArray().toByteString())

                logger.debug("Deploying Toolbox Agent from the link: ${source.url}")
                relayWebSocket.send((tbaUrlMsg + source.url).toByteArray().toByteString())
                return
            }
            is ToolboxAgentSource.LocalSnapshot -> {
                val agentPathNio = source.path.toNioPath()
                val agentSize = agentPathNio.fileSize()
                // This stream is closed by the use block in uploadToolboxAgent, including when the
                // upload throws.
                val agentInputStream = agentPathNio.inputStream().buffered()

                logger.debug("Agent file path: ${source.path}")
                uploadToolboxAgent(relayWebSocket, agentInputStream, agentSize, toolboxUrl)
            }
        }
    }

    private suspend fun uploadToolboxAgent(
        relayWebSocket: WebSocket,
        inputStream: BufferedInputStream,
        contentLength: Long?,
        distribution: ToolboxAgentDistribution.Available
    ) {
        inputStream.use {
            logger.debug("ToolboxAgent deploy started")

            // The header announces the total size, for example "tba.deploy.3145728" for a 3 MiB
            // file; a null length would be sent as 0.
            relayWebSocket.send((tbaDeployMsg + (contentLength ?: 0)).toByteArray().toByteString())
            val chunkSize = 1024 * 1024 // 1 MiB
            val buf = ByteArray(chunkSize)

            var bytesSent = 0
            while (true) {
                val count = inputStream.read(buf)
                if (count == -1) {
                    logger.debug("ToolboxAgent deploy finished")
                    break
                }

                val result = relayWebSocket.send(buf.toByteString(0, count))
                // OkHttp's queueSize counts bytes enqueued but not yet transmitted, so polling
                // every 10 ms until at most 1 MiB is queued caps buffered data at about two
                // chunks.
                while (result && relayWebSocket.queueSize() > chunkSize) {
                    delay(10)
                }
                bytesSent += count
                if (result) {
                    if (contentLength != null) {
                        // For example, with contentLength 3145728 and 1048576 bytes sent, this
                        // gives 33.3.
                        val percentage = 100.0f * bytesSent / contentLength
                        logger.trace("Sent ${String.format("%.1f", percentage)}%")
                    } else {
                        logger.trace("Sent ${bytesSent.bytes.toString(2)}")
                    }
                } else {
                    logger.error("Failed to upload toolbox agent")
                    // error throws IllegalStateException, so the loop stops, the input stream is
                    // closed, and the SHA-256 frame is never sent.
                    error("Failed to send toolbox upload frame")
                }
            }

            // The checksum frame follows the last data chunk, so the receiver gets it only after
            // the whole file.
            relayWebSocket.send((tbaShaMsg + distribution.sha256).toByteArray().toByteString())
        }
    }
}
