/*
 * Connects an RPC client to a server created on a remote environment and watches the connection
 * through keepalive pings. connect registers an exit callback, records the time of each server
 * ping, and checks once a second whether the last ping is older than keepaliveTimeout. A timeout
 * completes a deferred, and the task waiting on it cancels the client job. connect also stores the
 * server's disconnect reason, waits until the server has registered its services, then forwards
 * remote log lines to the local logger. Every task runs under one supervisor job that is a child
 * of the transport's job, so all of them end with the client or the transport.
 */
package com.jetbrains.toolbox.rpc.krpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.logs.LogService
import com.jetbrains.toolbox.rpc.KeepaliveResult
import com.jetbrains.toolbox.rpc.ToolboxKrpcClient
import com.jetbrains.toolbox.rpc.tickerFlow
import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.rpc.withService
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.client.InitializedKrpcClient
import org.tinylog.kotlin.Logger

/**
 * A [InitializedKrpcClient] implementation that targets the remote server created on the remote environment using
 * agent network API
 */
class ToolboxKrpcClientImpl(
	config: KrpcConfig.Client,
	private val address: String,
	private val exitTrigger: ExitTrigger,
	private val keepaliveTimeout: Duration = 60.seconds,
	private val clock: Clock,
	scope: CoroutineScope,
	transport: KrpcTransport,
) : InitializedKrpcClient(
	config = config,
	transport = transport,
), ToolboxKrpcClient {
	/**
	 * As a child of the transport's job, it is cancelled with the transport. Being a supervisor, a
	 * failing task does not cancel the other tasks.
	 */
	override val coroutineContext: CompletableJob = SupervisorJob(parent = transport.coroutineContext.job)
	/**
	 * The added job replaces any job in the caller's scope, so every task launched here belongs to
	 * this client.
	 */
	private val clientScope = CoroutineScope(scope.coroutineContext + coroutineContext)

	private val clientJob = coroutineContext.job

	/**
	 * Only ever completed with a Timeout. As a child of clientJob, it is cancelled with the
	 * client, which also ends the task awaiting it.
	 */
	private val keepaliveResultDeferred = CompletableDeferred<KeepaliveResult>(clientJob)
	override val serverDisconnectReason =
		CompletableDeferred<ServerDisconnectReason>(parent = clientJob)

	suspend fun connect() {
		// Before the process exits, the server gets a CLIENT_EXIT disconnect reason. The callback
		// is unregistered once the client job completes.
		exitTrigger.beforeExit(::exitTriggerCallback)

		clientJob.invokeOnCompletion { exitTrigger.unregisterBeforeExitCallback(::exitTriggerCallback) }

		val serverControlService = withService<ControlService>()
		// Our pings go to the server once a second; each of its pings records when it came.
		val lastServerPing = MutableStateFlow<Instant?>(null)
		clientScope.launch {
			serverControlService.keepalive(tickerFlow(1.seconds)).collect { lastServerPing.value = clock.now() }
		}
		// With the default 60-second timeout, a last ping at 10:00:00 gives Timeout on the tick at
		// 10:01:00 or later. Before the first server ping, every tick gives NoProblem.
		val keepaliveFlow =
			tickerFlow(1.seconds)
			.map { lastServerPing.value }
			.map { lastPing ->
				if (lastPing != null) {
					val now = clock.now()

					val secondsSinceLastPing = now.minus(other = lastPing)
					Logger.trace { "Last ping from server in the past $secondsSinceLastPing" }

					if (secondsSinceLastPing >= keepaliveTimeout) {
						Logger.info {
							"No ping from server received in the last ${keepaliveTimeout.inWholeSeconds} seconds"
						}
						return@map KeepaliveResult.Timeout(lastPing = lastPing)
					}

					KeepaliveResult.NoProblem
				} else {
					Logger.debug { "Server is pending for its first ping" }

					KeepaliveResult.NoProblem
				}
			}

		clientScope.launch {
			keepaliveFlow.collectLatest {
				if (it is KeepaliveResult.Timeout) {
					// Only the first completion takes effect. The return ends handling of this
					// tick only, and collection goes on.
					keepaliveResultDeferred.complete(value = it)
					return@collectLatest
				}
			}

			Logger.info { "Stopped to check for server keepalive results" }
		}

		clientScope.launch {
			// The reason is stored before the server is told it was received.
			serverDisconnectReason.complete(value = withService<ControlService>().getServerDisconnectReason())

			withService<ControlService>().serverReasonReceived()
		}

		clientScope.launch {
			val result = keepaliveResultDeferred.await()
			if (result is KeepaliveResult.Timeout) {
				if (result.lastPing != null) {
					val now = clock.now()
					val secondsSinceLastPing = now.minus(other = result.lastPing)
					Logger.info(
						"Client finished connection due to timeout. " +
								"Last server ping received ${secondsSinceLastPing.inWholeMilliseconds} millis ago"
					)
				} else {
					Logger.info(
						"Client finished connection due to timeout. No ping received from the server"
					)
				}

				// Cancelling the job stops every task in clientScope and cancels both deferreds.
				clientJob.cancel(message = "Client finished connection due to timeout.")
			}
		}

		val controlService = withService<ControlService>()
		// connect suspends here, so log collection below starts only after the server reports its
		// services registered.
		controlService.awaitServicesRegistered()

		clientScope.launch {
			val logFlow = withService<LogService>().getLogs()

			try {
				logFlow.collect { logLine ->
					Logger.info { "[$address] $logLine" }
				}
			} catch (e: Exception) {
				Logger.warn(e, "Log collection from remote environment finished exceptionally")
			}
		}
	}

	/**
	 * Tells the server that the client is leaving because the local process exits.
	 */
	private suspend fun exitTriggerCallback() {
		withService<ControlService>().sendClientDisconnect(reason = ClientDisconnectReason.CLIENT_EXIT)
	}
}
