/*
 * Checks that the built-in MCP server brings the tools of a user-added local stdio server to a
 * connected MCP client, and that it can be switched on and off through the settings. Both tests
 * run inside an initialized kernel in a temporary directory. They start the server on a child
 * coroutine scope and poll for its entity's Online state before they act. The first test builds
 * the full Koin graph from mcpServerModule, then connects an SSE client with a bearer token from
 * BuiltinMcpServerAuth. The second test drives startMcpServer directly and only flips the mcpHub
 * flag.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.feature.mcp.client.McpClient
import com.jetbrains.toolbox.feature.mcp.client.McpClientConnection
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthConfig
import com.jetbrains.toolbox.feature.mcp.config.RemoteServerAuthRequest
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.host.McpHost
import com.jetbrains.toolbox.feature.mcp.host.McpHostServerLink
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.platform.keychain.StringSecret
import com.jetbrains.toolbox.platform.oauth.internal.impl.platformOAuthInternalModule
import com.jetbrains.toolbox.rhizome.withInitializedKernel
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import fleet.kernel.change
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.bearerAuth
import io.modelcontextprotocol.kotlin.sdk.client.Client
import io.modelcontextprotocol.kotlin.sdk.client.SseClientTransport
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.Method
import io.modelcontextprotocol.kotlin.sdk.types.ToolListChangedNotification
import java.net.Socket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class BuiltinMcpServerTest {
  @Test
  fun `the built-in MCP server lists the tools of a linked local stdio server and tells of each change once`() = runBlocking {
    // Entity types the kernel must know about before any of them can be created or queried. They
    // include the server, session, host, client and user-server types.
    val types = listOf(
      BuiltinMcpServer, BuiltinMcpServerAuth, McpServerSession, McpHost, McpHostServerLink, McpClientConnection, McpClient,
      UserMcpServer, McpServerTemplate, CustomStdioServerRequest, RemoteServerAuthConfig, RemoteServerAuthRequest, StringSecret,
    )
    withInitializedKernel(types, Files.createTempDirectory("mcp-test"), Clock.System) {
      // A SupervisorJob parented to the kernel's job lets a failing server coroutine fail alone,
      // without cancelling the test body. The scope is still cancelled with the kernel, and it is
      // cancelled explicitly in the finally block.
      val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[kotlinx.coroutines.Job]))
      // mcpHub = true makes the server start as soon as mcpServerModule picks up these settings.
      val settings = settingsManager(mcpHub = true)
      val httpClient = HttpClient(CIO) { install(SSE) }
      val koin = koinApplication {
        modules(
          module {
            single<CoroutineScope> { scope }
            single<HttpClient> { httpClient }
            single<SettingsManager> { settings }
            // Any attempt to open a browser, for example for an OAuth flow, fails the test at once
            // instead of hanging.
            single<UrlHandler> {
              object : UrlHandler {
                override fun openUrl(url: String) = error("no browser in this test: $url")
                override fun openUri(uri: URI) = error("no browser in this test: $uri")
              }
            }
          },
          platformOAuthInternalModule,
          mcpServerModule,
        )
      }
      try {
        // The user adds a local stdio server, as the MCP page of the main window does.
        change {
          // The child process is the running JVM started on the test class path with
          // EchoStdioMcpServer as its main class, so no outside binary is needed. Each argument is
          // a plain value argument that is not secret.
          CustomStdioServerRequest.new(
            title = "Echo",
            workingDirectory = null,
            command = javaExecutable().toString(),
            arguments = listOf("-cp", System.getProperty("java.class.path"), EchoStdioMcpServer::class.java.name)
              .map { UserArgumentRequest.ValueArgumentRequest(it, isSecret = false) },
            env = emptyMap(),
          )
        }
        // Waits until some BuiltinMcpServer reports Online. The timeout turns a hang into a
        // failure after 60 seconds.
        withTimeout(60.seconds) { waitFor { BuiltinMcpServer.all().any { it.state is BuiltInMcpServerState.Online } } }

        // An MCP client connects to the built-in server, as the stdio proxy does for an AI client.
        val auth = BuiltinMcpServerAuth.registerTransient()
        val client = Client(Implementation("test-client", "1.0"))
        val toolListChanges = AtomicInteger()
        // Counts every tools/list_changed notification. The handler must return a Deferred, so it
        // returns one that is already complete.
        client.setNotificationHandler<ToolListChangedNotification>(Method.Defined.NotificationsToolsListChanged) {
          toolListChanges.incrementAndGet()
          CompletableDeferred(Unit)
        }
        // Connects to the loopback port that both tests expect the server on. The transient auth's
        // access token goes in as a bearer header on each request.
        client.connect(SseClientTransport(httpClient, "http://127.0.0.1:3324/sse") { bearerAuth(auth.accessToken) })
        try {
          // The stdio server is linked, started and listed in the background; its tools show up once
          // it has answered.
          val tools = withTimeout(60.seconds) {
            // Polls every 200 ms, because the echo tool only appears once the child process has
            // started and answered.
            var tools = client.listTools(ListToolsRequest()).tools
            while (tools.none { it.name == EchoStdioMcpServer.TOOL_NAME }) {
              delay(200)
              tools = client.listTools(ListToolsRequest()).tools
            }
            tools
          }
          assertEquals("Answers with the text it is given", tools.single { it.name == EchoStdioMcpServer.TOOL_NAME }.description)

          // The session is told once per change of its tools, not again for its own bookkeeping.
          delay(2.seconds)
          val told = toolListChanges.get()
          assertTrue(told in 1..3, "tools/list_changed was sent $told times")
          // The user removes the server on the MCP page: the session is told once more and lists its tool no longer.
          change { UserMcpServer.all().single().delete() }
          withTimeout(30.seconds) {
            while (client.listTools(ListToolsRequest()).tools.any { it.name == EchoStdioMcpServer.TOOL_NAME }) delay(200)
          }
          delay(2.seconds)
          // After the deletion has settled, exactly one more notification is expected on top of
          // the settled count.
          assertEquals(told + 1, toolListChanges.get())
        }
        finally {
          // The client closes before the outer finally cancels the server scope.
          client.close()
        }
      }
      finally {
        koin.close()
        scope.cancel()
        httpClient.close()
      }
    }
  }

  @Test
  fun `turning the built-in MCP server off stops it without marking it failed`() = runBlocking {
    withInitializedKernel(listOf(BuiltinMcpServer, BuiltinMcpServerAuth, McpServerSession), Files.createTempDirectory("mcp-test"), Clock.System) {
      val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[kotlinx.coroutines.Job]))
      // Starting with mcpHub = false means no server exists until setEnabled(true) changes the
      // settings flow.
      val settings = settingsManager(mcpHub = false)
      val job = scope.startMcpServer(settings)
      try {
        fun setEnabled(on: Boolean) = settings.updateSettings { it.copy(internal = it.internal.copy(mcpHub = on)) }
        setEnabled(true)
        // singleOrNull yields null while zero or two servers are Online, so the wait also covers
        // the case where an old instance overlaps a new one.
        val first = withTimeout(60.seconds) { waitForNotNull { BuiltinMcpServer.all().singleOrNull { it.state is BuiltInMcpServerState.Online } } }
        setEnabled(false)
        // Reconnects every 100 ms until a connection is refused. runCatching turns a refused
        // connect into a failure, which ends the loop once the old server has closed its socket.
        withTimeout(30.seconds) { while (runCatching { Socket("127.0.0.1", 3324).close() }.isSuccess) delay(100) }
        // Turning it on again starts a new server only once the old one has wound down.
        setEnabled(true)
        // The new server must be a different entity from first, which proves that a fresh instance
        // was started.
        withTimeout(60.seconds) { waitFor { BuiltinMcpServer.all().any { it != first && it.state is BuiltInMcpServerState.Online } } }
        assertTrue(first.state !is BuiltInMcpServerState.Error, "the stopped server was marked ${first.state}")
      }
      finally {
        job.cancel()
        scope.cancel()
      }
    }
  }

  /**
   * An in-memory SettingsManager. updateSettings applies the transform to the current value and
   * writes it back to the flow, so collectors see each change.
   */
  private fun settingsManager(mcpHub: Boolean) = object : SettingsManager {
    override val settings = MutableStateFlow(SelfSettings().let { it.copy(internal = it.internal.copy(mcpHub = mcpHub)) })
    override var proxyPassword: String = ""
    override var apiKeyHeaderValue: String = ""
    override fun updateSettings(transform: (SelfSettings) -> SelfSettings) {
      settings.value = transform(settings.value)
    }
  }

  /**
   * The java launcher of the JVM that runs the tests. On an os.name starting with "Windows" it
   * picks java.exe.
   */
  private fun javaExecutable(): Path =
    Path.of(System.getProperty("java.home"), "bin", if (System.getProperty("os.name").startsWith("Windows")) "java.exe" else "java")
}
