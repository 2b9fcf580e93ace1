/*
 * Starts the socket-based askpass service over a temporary directory and plays the askpass program
 * against its Unix domain socket. The socket path and separator come from the service's
 * environment. The test sends one message, reads the reply, and checks the answer, the handler's
 * recorded calls and the executable path the service reports. The scope the service runs in is
 * cancelled in finally, so its work stops even when an assertion fails.
 */
package com.jetbrains.app.daemon.openssh.askpass

import com.jetbrains.app.daemon.openssh.askpass.impl.SocketBasedAskpassScriptDeployer
import com.jetbrains.app.daemon.openssh.askpass.impl.SocketBasedAskpassServiceStarterImpl
import com.jetbrains.app.os.Os
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AskpassHandshakeTest {
  @Test
  fun `the askpass program's prompt reaches the handler of its session and the answer comes back`() = runBlocking {
    val dir = Files.createTempDirectory("askpass")
    // The executable is created up front in the directory given to the script deployer, with the
    // suffix Os.isWindows calls for. The service is later expected to report exactly this path.
    val executable = Files.createFile(dir.resolve(if (Os.isWindows) "askpass.exe" else "askpass"))
    val asked = mutableListOf<Pair<String, String>>()
    val handler = object : AskpassHandler {
      override suspend fun handleAskpass(sessionId: String, prompt: String): String? {
        asked += sessionId to prompt
        // Only session-1 gets an answer; any other session gets null.
        return if (sessionId == "session-1") "secret" else null
      }
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val service = SocketBasedAskpassServiceStarterImpl(SocketBasedAskpassScriptDeployer(listOf(dir)), dir.resolve("askpass.sock"))
        .start(handler, scope)
      val socket = Path.of(service.environment.getValue("TB_ASKPASS_SOCKET_PATH"))
      val separator = service.environment.getValue("TB_ASKPASS_CONNECTION_KEY_SEPARATOR")

      val answer = withTimeout(30_000) {
        // What the askpass program does: one message "<session><separator><prompt>", then read the answer.
        // The socket file appears on bind, a moment before the service listens: retry until it accepts.
        var channel: SocketChannel
        while (true) {
          channel = SocketChannel.open(StandardProtocolFamily.UNIX)
          // A fresh channel is opened each round and the failed one closed, so every connect
          // attempt starts from an unconnected channel.
          if (Files.exists(socket) && runCatching { channel.connect(UnixDomainSocketAddress.of(socket)) }.isSuccess) break
          channel.close()
          delay(20)
        }
        withContext(Dispatchers.IO) {
          channel.use { channel ->
            channel.write(ByteBuffer.wrap("session-1${separator}dev@box's password:".toByteArray()))
            val buffer = ByteBuffer.allocate(1024)
            // read returns -1 at end of stream, which comes once the service closes its end after
            // answering. The answer is then the bytes up to the buffer's position.
            while (channel.read(buffer) >= 0) Unit
            String(buffer.array(), 0, buffer.position())
          }
        }
      }

      assertEquals(executable.toString(), service.askpassExecutablePath)
      assertEquals("secret", answer)
      assertEquals(listOf("session-1" to "dev@box's password:"), asked)
    } finally {
      scope.cancel()
    }
  }
}
