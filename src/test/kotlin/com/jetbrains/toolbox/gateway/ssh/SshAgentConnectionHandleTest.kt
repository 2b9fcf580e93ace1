/*
 * Tests the agent connection path through SshPortForwarder. It runs a small SOCKS5 server playing
 * ssh's dynamic forwarding and a loopback agent socket that reads a 5-byte token and echoes it
 * back. A fake ssh process reports only the proxy's port as its dynamic forwarding port. The
 * connection from forwardAgentConnection must reach the agent through the proxy and send the token
 * before anything else.
 */
package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.openssh.SshError
import com.jetbrains.toolbox.openssh.SshEvent
import com.jetbrains.toolbox.openssh.SshProcess
import java.io.DataInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SshAgentConnectionHandleTest {
  private val loopback = InetAddress.getLoopbackAddress()

  /** The SOCKS5 side of `ssh -D`: connects each request to the port asked for. */
  private fun socksProxy(): ServerSocket = ServerSocket(0, 50, loopback).also { server ->
    thread(isDaemon = true) {
      while (true) {
        // Once the server socket is closed, accept throws and the loop ends.
        val client = runCatching { server.accept() }.getOrNull() ?: break
        thread(isDaemon = true) {
          val input = DataInputStream(client.getInputStream())
          val output = client.getOutputStream()
          // Reads the version byte, then skips the authentication method list whose length is
          // given by the next byte.
          input.readByte(); input.skipNBytes(input.readUnsignedByte().toLong())
          output.write(byteArrayOf(5, 0))
          input.skipNBytes(4) // version, command, reserved, address type (IPv4)
          // Only a 4-byte address is read, so this proxy handles IPv4 requests only; the port
          // follows as a two-byte unsigned value.
          val address = InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
          val target = Socket(address, input.readUnsignedShort())
          output.write(byteArrayOf(5, 0, 0, 1, 0, 0, 0, 0, 0, 0))
          // One thread copies client to target while this thread copies target back to client;
          // each copy ends when its input stream closes.
          thread(isDaemon = true) { input.copyTo(target.getOutputStream()) }
          target.getInputStream().copyTo(output)
        }
      }
    }
  }

  /**
   * Only dynamicForwardingPort carries information; the other members report a running process and
   * do nothing.
   */
  private class FakeSshProcess(override val dynamicForwardingPort: Int?) : SshProcess {
    override val id = "agent"
    override val command = arrayOf("agent")
    override val isFinished = false
    override suspend fun awaitFinished() = 0
    override fun consumeInput(input: InputStream) = Unit
    override fun consumeInput(input: ByteArray) = Unit
    override fun closeInput() = Unit
    override suspend fun getOutput(): Flow<String> = emptyFlow()
    override suspend fun getErrorOutput(): Flow<String> = emptyFlow()
    override val events: Flow<SshEvent> = emptyFlow()
    override fun close(force: Boolean) = Unit
    override val errors: StateFlow<List<SshError>> = MutableStateFlow(emptyList())
  }

  @Test
  fun `the agent connection reaches the agent port over the ssh proxy and sends the token first`() = runBlocking {
    val agent = ServerSocket(0, 50, loopback)
    // Reads exactly 5 bytes, the length of "tok42", then writes "hello " plus that token, 11 bytes
    // in all.
    val received = thread {
      agent.accept().use { socket ->
        val token = String(socket.getInputStream().readNBytes(5))
        socket.getOutputStream().write("hello $token".toByteArray())
      }
    }
    val proxy = socksProxy()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Passes the SOCKS server's port as the process's dynamic forwarding port, so the agent is
    // reached only through that proxy.
    val handle = SshPortForwarder.forwardAgentConnection(loopback, loopback, agent.localPort, "tok42", FakeSshProcess(proxy.localPort), scope)
    try {
      val connection = handle.getAgentConnection()
      // Reads exactly the 11 reply bytes; this blocking read runs on the IO dispatcher.
      val answer = withContext(Dispatchers.IO) { String(connection.input.readNBytes(11)) }
      assertEquals("hello tok42", answer)
      // Waits until the agent thread has written its reply and closed its socket.
      received.join()
    } finally {
      // Closes the handle before cancelling its scope, then closes both server sockets, which ends
      // the proxy's accept loop.
      handle.close()
      scope.cancel()
      proxy.close()
      agent.close()
    }
  }
}
