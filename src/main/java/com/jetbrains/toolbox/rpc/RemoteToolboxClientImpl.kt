/*
 * Opens an RPC connection to a remote process in two stages. First it runs the client side of a
 * handshake over the process reader and writer, answering concurrent-user and redeploy questions
 * through dialogs. If the handshake fails, it returns a failure. Otherwise it builds a stream
 * transport and krpc client in the environment connection scope. The connected client goes back to
 * the caller through a deferred, so the connection outlives the caller's coroutine.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcClientImpl
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlin.time.Clock
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.serialization.json.json

internal class RemoteToolboxClientImpl(
    internal val process: RemoteToolboxProcess,
    private val supportsRedeploy: Boolean,
    private val handshakeProcedure: HandshakeProcedure,
    internal val exitTrigger: ExitTrigger,
    internal val logMetrics: Boolean,
    internal val selfSettings: StateFlow<SelfSettings>,
    private val dialogManager: DialogManager,
    internal val clock: Clock,
    internal val backgroundTaskScheduler: BackgroundTaskScheduler,
    internal val environmentConnectionScope: CoroutineScope
) : RemoteToolboxClient {
    /**
     * Shared by every client this instance creates; payloads are serialized as JSON.
     */
    internal val rpcClientConfig = rpcClientConfig {
        serialization {
            json()
        }
        connector {
            perCallBufferSize = 5
            waitTimeout = 20.seconds
            callTimeout = Duration.INFINITE
        }
    }

    override suspend fun connect(): RpcConnectionResult {
        // The handshake calls back into these to ask the user, and each one returns their choice
        // as the decision.
        val decisions = object : ClientDecisions {
            override suspend fun shouldKickUsersAndConnect(userIdentity: String): Boolean {
                return dialogManager.showConcurrentConnectionDialog(process.address, userIdentity)
            }

            override suspend fun shouldCloseAgentAndRedeploy(concurrentUserIdentity: String?): Boolean {
                // A null concurrent identity is passed to the dialog as an empty string.
                return dialogManager.showShouldQuitServerWithConcurrentConnectionDialog(process.address, concurrentUserIdentity ?: "")
            }

        }
        val res = handshakeProcedure.clientPart(process.reader, process.writer, decisions, supportsRedeploy)
        if (res is HandshakeResult.Failed) {
            return RpcConnectionResult.Failure(res)
        }
        // Parented to the caller's job, so cancelling the caller also cancels this deferred and
        // ends the await below.
        val clientDeferred = CompletableDeferred<ToolboxKrpcClientImpl>(currentCoroutineContext().job)
        with(environmentConnectionScope) {
            // This job runs until the client's scope ends, not just until connect returns. Any
            // failure or cancellation is forwarded to the deferred so await cannot hang, and a
            // later failure after success is ignored.
            launch {
                // The RPC client lives in the environment connection scope, not in the caller's scope
                coroutineScope {
                    val transport = RemoteToolboxStreamTransportImpl(
                        process,
                        this,
                        selfSettings,
                        backgroundTaskScheduler,
                        clock,
                    ).getTransport(logMetrics)
                    val client = ToolboxKrpcClientImpl(
                        rpcClientConfig,
                        process.address,
                        exitTrigger,
                        clock = clock,
                        scope = this,
                        transport = transport
                    )
                    // If connect throws, the enclosing scope fails and the error reaches the
                    // caller through the deferred.
                    client.connect()
                    clientDeferred.complete(client)
                }
            }.invokeOnCompletion { cause -> if (cause != null) clientDeferred.completeExceptionally(cause) }
        }
        // Suspends until the client has connected, or rethrows the failure from the launched job.
        val client = clientDeferred.await()
        return RpcConnectionResult.Success(client)
    }
}
