/*
 * Implements both ends of the agent handshake over line-based streams. clientPart sends a hello
 * with this side's version and user identity, reads the agent's answer, decides, and sends the
 * decision. serverPart mirrors this: it reads the hello, answers with its version and the current
 * holder, then reads the decision. Both run inside exchange, which turns stream and parse failures
 * into HandshakeResult.Error instead of exceptions. The one piece of shared state is
 * connectedUserIdentity, which serverPart reads when answering and sets after a successful
 * connect.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.app.daemon.agent.handshake.AgentHandshakeVersionNumber
import com.jetbrains.app.daemon.agent.handshake.AgentVersionChecker
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import java.io.BufferedReader
import java.io.IOException
import java.io.Writer
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger

/**
 * Runs the handshake as three JSON lines, each after the [PREFIX]: the client's hello, the agent's
 * answer and the client's decision. [agentVersion] is the agent version this side is built with;
 * the agent accepts a client that needs at most that version.
 */
class HandshakeProcedureImpl(
  private val agentVersion: String,
  private val versionChecker: AgentVersionChecker = AgentVersionChecker.AtLeast(),
  private val userIdentity: String = defaultUserIdentity(),
) : HandshakeProcedure {
  /**
   * On the agent's side: who holds the current RPC connection.
   */
  @Volatile
  private var connectedUserIdentity: String? = null

  override suspend fun clientPart(
    reader: BufferedReader,
    writer: Writer,
    decisions: ClientDecisions,
    supportsRedeploy: Boolean,
  ): HandshakeResult = exchange {
    send(writer, Message.ClientHello(version(), userIdentity))
    // Any other message type ends the handshake with Error. A line that does not decode throws
    // instead, and exchange converts that.
    val answer = receive(reader) as? Message.ServerHello ?: return@exchange HandshakeResult.Error("unexpected answer to the hello")
    // expected is this side's version and actual is the agent's. The verdict comes from
    // versionChecker, which is AtLeast by default.
    val compatible = versionChecker.isCompatible(expected = version(), actual = answer.version)
    // A compatible agent with nobody connected is joined without asking. A compatible agent with
    // someone connected needs the user's consent to kick them. An incompatible agent is redeployed
    // only if redeploy is supported and the user agrees. In every other case the result is ABORT.
    val decision = when {
      compatible && answer.connectedUserIdentity == null -> Decision.CONNECT
      // The !! cannot fail here, because the branch above already handled a null identity.
      compatible -> if (decisions.shouldKickUsersAndConnect(answer.connectedUserIdentity!!)) Decision.CONNECT else Decision.ABORT
      // Because of the && short-circuit, the user is never asked about redeploy when
      // supportsRedeploy is false. The identity passed along may be null.
      supportsRedeploy && decisions.shouldCloseAgentAndRedeploy(answer.connectedUserIdentity) -> Decision.REDEPLOY
      else -> Decision.ABORT
    }
    Logger.info { "Handshake: agent ${answer.version.agentVersion}, needed $agentVersion, decision $decision" }
    // The decision is sent even for ABORT, so serverPart always receives its third line and never
    // blocks waiting for it.
    send(writer, Message.ClientDecision(decision))
    decision.result()
  }

  override suspend fun serverPart(
    inp: BufferedReader,
    out: Writer,
    hasRpc: Boolean,
  ): HandshakeResult = exchange {
    val hello = receive(inp) as? Message.ClientHello ?: return@exchange HandshakeResult.Error("expected a client hello")
    // When hasRpc is false, the client is told nobody is connected, even if the field still holds
    // a name from an earlier connect.
    send(out, Message.ServerHello(version(), connectedUserIdentity.takeIf { hasRpc }))
    val decision = receive(inp) as? Message.ClientDecision ?: return@exchange HandshakeResult.Error("expected a client decision")
    // Only CONNECT records the hello's identity. REDEPLOY and ABORT leave the previous holder in
    // place, and the server returns the same ClientFailure the client does.
    decision.decision.result().also {
      if (it == HandshakeResult.Success) connectedUserIdentity = hello.userIdentity
    }
  }

  private fun version() = AgentHandshakeVersionNumber(0, agentVersion)

  private fun Decision.result(): HandshakeResult = when (this) {
    Decision.CONNECT -> HandshakeResult.Success
    Decision.REDEPLOY -> HandshakeResult.ClientFailure(redeploy = true)
    Decision.ABORT -> HandshakeResult.ClientFailure(redeploy = false)
  }

  /**
   * A broken stream or an unreadable line ends the handshake with [HandshakeResult.Error].
   */
  private suspend fun exchange(block: suspend () -> HandshakeResult): HandshakeResult =
    try {
      // Only IOException and SerializationException are caught here. Anything else, including
      // cancellation, propagates.
      block()
    } catch (e: IOException) {
      // Some exceptions carry no message, so toString gives at least the exception type.
      HandshakeResult.Error(e.message ?: e.toString())
    } catch (e: SerializationException) {
      HandshakeResult.Error(e.message ?: e.toString())
    }

  /**
   * The write blocks, so it runs on the IO dispatcher rather than the caller's thread.
   */
  private suspend fun send(writer: Writer, message: Message) = withContext(Dispatchers.IO) {
    // Default Json output has no line breaks and escapes any inside strings. Each message
    // therefore stays on one line, which readLine gets back whole.
    writer.write(PREFIX + json.encodeToString(Message.serializer(), message) + "\n")
    // The flush makes the peer see the line before this side waits for the reply.
    writer.flush()
  }

  private suspend fun receive(reader: BufferedReader): Message = withContext(Dispatchers.IO) {
    var line: String
    // Anything before the handshake (a shell banner, a log line) is skipped.
    do {
      // readLine returns null at end of stream. This becomes an IOException, so exchange reports
      // it as Error.
      line = reader.readLine() ?: throw IOException("the other end closed the connection during the handshake")
    } while (!line.startsWith(PREFIX))
    // A body that does not decode, or that has an unknown type name, throws
    // SerializationException.
    json.decodeFromString(Message.serializer(), line.removePrefix(PREFIX))
  }

  @Serializable
  private enum class Decision { CONNECT, REDEPLOY, ABORT }

  @Serializable
  private sealed interface Message {
    @Serializable
    @SerialName("hello")
    data class ClientHello(val version: AgentHandshakeVersionNumber, val userIdentity: String) : Message

    @Serializable
    @SerialName("agent")
    data class ServerHello(val version: AgentHandshakeVersionNumber, val connectedUserIdentity: String?) : Message

    /**
     * With the default class discriminator, ClientDecision(CONNECT) is sent as HANDSHAKE
     * {"type":"decision","decision":"CONNECT"}.
     */
    @Serializable
    @SerialName("decision")
    data class ClientDecision(val decision: Decision) : Message
  }

  companion object {
    const val PREFIX = "HANDSHAKE "

    /**
     * ignoreUnknownKeys lets the peer send extra fields without failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun defaultUserIdentity(): String {
      // If the host lookup throws, "localhost" is used instead, giving for example
      // "dev@localhost".
      val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("localhost")
      return "${System.getProperty("user.name")}@$host"
    }
  }
}
