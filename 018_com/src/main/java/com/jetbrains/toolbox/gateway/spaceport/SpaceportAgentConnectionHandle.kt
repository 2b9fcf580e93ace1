/*
 * Joins one Toolbox client to a remote agent through a relay, exposing two in-memory pipes as the
 * AgentConnection. getAgentConnection takes the provider-wide reconnection lock, fetches the relay
 * connection info, then launches a relay coroutine and returns the client ends of the pipes. Bytes
 * the client writes to clientOutput come out as lines from clientReader and go to the relay. Bytes
 * from the relay are written to agentOutput and read by the client from clientInput. Closing the
 * handle, or a failed getAgentConnection, closes the pipes and cancels this connection's scope.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.gateway.spaceport.utils.Once

import java.io.BufferedReader
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpaceportAgentConnectionHandle(
    private val provider: SpaceportAgentConnectionProvider,
    private val redeploy: Boolean,
) : AgentConnectionHandle {

    /**
     * The shared counter numbers each handle, and together with userId this tags every log line of
     * one connection.
     */
    private val connectionId = connectionIdCounter.incrementAndGet()
    private val connectionLogPrefix = "TbaConnection(${provider.userId}-${connectionId})"

    /**
     * The added Job() replaces the plugin scope's Job in the context, so this scope is cancelled
     * on its own and not together with pluginScope.
     */
    private val agentConnectionScope = CoroutineScope(
        provider.pluginScope.coroutineContext +
            CoroutineName(connectionLogPrefix) +
            Dispatchers.IO +
            Job()
    )

    init {
        agentConnectionScope.logCancellationMessage(provider.logger, connectionLogPrefix)
    }

    /**
     * Relay to client: whatever is written here can be read from clientInput, and a writer blocks
     * once 64 KiB (65536 bytes) sit unread.
     */
    private val agentOutput = PipedOutputStream().closeOnCancellation(agentConnectionScope)
    private val clientInput =
        PipedInputStream(agentOutput, provider.increasedPipeSize).closeOnCancellation(agentConnectionScope)
    /**
     * Client to relay: the client writes here, and TbToRelayTransfer reads the same bytes line by
     * line through clientReader.
     */
    private val clientOutput = PipedOutputStream().closeOnCancellation(agentConnectionScope)
    private val clientReaderInput =
        PipedInputStream(clientOutput, provider.increasedPipeSize).closeOnCancellation(agentConnectionScope)
    private val clientReader = clientReaderInput.bufferedReader().closeOnCancellation(agentConnectionScope)

    /**
     * close routes through this block; the streams are closed before the scope is cancelled, which
     * also unblocks any thread still waiting on a pipe.
     */
    private val closeOnce = Once {
        provider.logger.info("$connectionLogPrefix: Close")

        agentOutput.close()
        clientInput.close()
        clientOutput.close()
        clientReader.close()

        agentConnectionScope.cancel(closingMessage)
        provider.logger.info("$connectionLogPrefix: Cancel done")
    }

    override suspend fun close() {
        provider.logger.info("$connectionLogPrefix: AgentConnectionHandle.close called")
        closeOnce()
    }

    override suspend fun getAgentConnection(): AgentConnection {
        try {
            provider.logger.info("$connectionLogPrefix: start")

            // Mutex.lock suspends until the lock is free and records this connection's prefix as
            // owner, so handles of the same provider pass this point one at a time.
            provider.reconnectionLock.lock(connectionLogPrefix)
            val connectionData = waitForRdConnection(
                connectionLogPrefix,
                provider.fetchRdConnectionInfo
            )

            // The relay runs in this connection's scope, so close() or a failure cancels it
            // without touching other connections.
            agentConnectionScope.launch {
                connectionHandler(
                    agentConnectionScope,
                    connectionLogPrefix,
                    connectionData,
                    agentOutput,
                    clientReader
                )
            }

            return AgentConnection(
                clientInput,
                clientOutput,
            )
        } catch (t: Throwable) {
            // Any throwable, including cancellation while waiting on the lock, cancels the scope
            // so the pipes registered with closeOnCancellation get closed, then it is rethrown.
            agentConnectionScope.cancel("AgentConnectionHandle.getAgentConnection failed with [${t::class.simpleName}] ${t.message}")
            throw t
        }
    }

    private suspend fun connectionHandler(
        agentConnectionScope: CoroutineScope,
        connectionLogPrefix: String,
        connectionData: RdConnectionInfo,
        agentOutput: OutputStream,
        clientReader: BufferedReader,
    ) {
        withContext(Dispatchers.IO) {
            // TbToRelayTransfer carries client lines to the relay after deploying the agent, and
            // RelayToTbTransfer writes relay data into agentOutput for the client.
            runSpaceportRelay(
                logger = provider.logger,
                agentConnectionScope,
                connectionLogPrefix,
                connectionData,
                WebSocketProvider("spaceport-relay.example"),
                TbToRelayTransfer(
                    provider = provider,
                    connectionLogPrefix = connectionLogPrefix,
                    redeploy = redeploy,
                    clientReader = clientReader,
                ),
                RelayToTbTransfer(
                    provider = provider,
                    agentOutput = agentOutput,
                    connectionLogPrefix = connectionLogPrefix,
                )
            )
        }
    }
}
