/*
 * Connects a client to an agent through two in-memory pipe pairs whose streams are all registered
 * with closeOnCancellation on one coroutine scope per connection. Whatever the client writes to
 * clientOutput is read back through clientReader, and whatever the handler writes to agentOutput
 * reaches the client through clientInput. getAgentConnection takes the provider's reconnection
 * lock and waits for connection data. It then starts the handler in the scope and returns the
 * client's pipe ends. The scope is cancelled when the handler ends or when setup fails.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnectionHandle
import com.jetbrains.toolbox.gateway.spaceport.utils.Once
import java.io.BufferedReader
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SpaceportAgentConnectionHandle(
  private val provider: SpaceportAgentConnectionProvider,
  private val redeploy: Boolean,
) : AgentConnectionHandle {
  /**
   * connectionIdCounter is shared by all instances, so each handle gets its own number for the log
   * prefix.
   */
  private val connectionId = connectionIdCounter.incrementAndGet()
  private val connectionLogPrefix: String = "TbaConnection(${provider.userId}-$connectionId)"

  /**
   * Scope existing as long as this [AgentConnectionHandle] is active
   */
  private val agentConnectionScope: CoroutineScope = run {
    val name = CoroutineName(connectionLogPrefix)
    // Job(parent) makes this scope a child of the plugin scope, so cancelling the plugin scope
    // cancels it, while cancelling this scope leaves the plugin scope running.
    CoroutineScope(provider.pluginScope.coroutineContext + name + Dispatchers.IO + Job(provider.pluginScope.coroutineContext.job)).also {
      // log why the scope gets cancelled
      it.logCancellationMessage(provider.logger, prefix = connectionLogPrefix)
    }
  }

  /**
   * Output stream that receives the agent's output.
   * Everything written here is read by the client through [clientInput].
   */
  private val agentOutput = run {
    PipedOutputStream().also { agentConnectionScope.closeOnCancellation(it) }
  }

  /**
   * This InputStream is returned to the client as [AgentConnection.input].
   */
  private val clientInput = PipedInputStream(agentOutput, provider.increasedPipeSize).also { agentConnectionScope.closeOnCancellation(it) }

  /**
   * The client writes its messages here; they are read back through [clientReader].
   */
  private val clientOutput = PipedOutputStream().also { agentConnectionScope.closeOnCancellation(it) }

  /**
   * Reads back what the client writes to clientOutput, using the provider's pipe buffer size like
   * clientInput.
   */
  private val clientReaderInput = PipedInputStream(clientOutput, provider.increasedPipeSize).also { agentConnectionScope.closeOnCancellation(it) }

  private val clientReader = clientReaderInput.bufferedReader().also { agentConnectionScope.closeOnCancellation(it) }

  private val closeOnce = Once {
    try {
      // NonCancellable lets shutdown run to the end even if the calling coroutine is already
      // cancelled.
      withContext(provider.pluginScope.coroutineContext + NonCancellable) {
        closeAgentConnectionInContext(provider)
      }
    } catch (t: Throwable) {
      provider.logger.error(t, "$connectionLogPrefix: AgentConnectionHandle.close failed with [${t::class.simpleName}] ${t.message}")
      throw t
    } finally {
      provider.logger.debug("$connectionLogPrefix: AgentConnectionHandle.close completed")
    }
  }

  override suspend fun getAgentConnection(): AgentConnection {
    try {
      provider.logger.debug("$connectionLogPrefix: start")

      provider.reconnectionLock.lock(connectionLogPrefix)
      val connectionData = waitForRdConnection(connectionLogPrefix, fetchRdConnectionInfo = provider.fetchRdConnectionInfo)

      // The handler runs in the background, and this method returns without waiting for it.
      agentConnectionScope.launch {
        try {
          connectionHandler(agentConnectionScope, connectionLogPrefix, connectionData, agentOutput, clientReader)
        } catch (t: Throwable) {
          if (t !is CancellationException) {
            // isActive refers to the launched coroutine; only the non-active branch also passes
            // the throwable itself to the logger.
            if (isActive) {
              provider.logger.debug("$connectionLogPrefix: connectionHandler failed with ${t::class.simpleName}: ${t.message}\n\tat ${t.washedStacktrace()}")
            }
            else {
              provider.logger.debug(t, "$connectionLogPrefix: connectionHandler failed with [${t::class.simpleName}] ${t.message}\n\tat ${t.washedStacktrace()}")
            }
          }
        } finally {
          provider.logger.debug("$connectionLogPrefix: connectionHandler completed")
          // Cancelling here, whether the handler ended normally or failed, tears down everything
          // registered with the scope.
          agentConnectionScope.cancel("connectionHandler completed")
        }
      }

      return AgentConnection(
        input = clientInput,
        output = clientOutput
      )
    } catch (t: Throwable) {
      // A failure before returning, such as one while waiting for connection data, cancels the
      // scope so its streams do not outlive the call, and the error is then rethrown.
      agentConnectionScope.cancel("AgentConnectionHandle.getAgentConnection failed with [${t::class.simpleName}] ${t.message}")
      throw t
    }
  }

  override suspend fun close() {
    provider.logger.debug("$connectionLogPrefix: AgentConnectionHandle.close called")
    closeOnce()
  }

  private suspend fun connectionHandler(
    agentConnectionScope: CoroutineScope,
    connectionLogPrefix: String,
    connectionData: RdConnectionInfo,
    agentOutput: OutputStream,
    clientReader: BufferedReader
  ): Unit = withContext(Dispatchers.IO) {
    // runConnectionHandler gets this handle, the agent output stream and the reader of client
    // messages.
    runConnectionHandler(provider, connectionLogPrefix, agentConnectionScope, connectionData, this@SpaceportAgentConnectionHandle, agentOutput, redeploy, clientReader)
  }

}
