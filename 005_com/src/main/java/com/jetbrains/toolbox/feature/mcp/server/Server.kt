/*
 * Runs a local MCP server over HTTP server-sent events while the mcpServerEnabled setting is on,
 * offering clients the host's tools plus built-in tools. When the setting turns on, a CIO Ktor
 * server starts on port 3324 behind a bearer token, and the BuiltinMcpServer entity's state
 * becomes Online or Error. Each SSE connection gets its own transport, stored by session id in a
 * map shared with the /message POST route, which sends client messages back to that session. For
 * each connection an McpServer entity is created, its tools are kept in sync with the host, and
 * the client is told when they change.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.feature.mcp.client.McpClientTool
import com.jetbrains.toolbox.feature.mcp.host.tools
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.model.ProjectId
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.useEntity
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.bearer
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.sse.SSE
import io.ktor.server.sse.heartbeat
import io.ktor.server.sse.sse
import io.ktor.util.collections.ConcurrentMap
import io.modelcontextprotocol.kotlin.sdk.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.CallToolResultBase
import io.modelcontextprotocol.kotlin.sdk.Implementation
import io.modelcontextprotocol.kotlin.sdk.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.ListToolsResult
import io.modelcontextprotocol.kotlin.sdk.Method
import io.modelcontextprotocol.kotlin.sdk.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.server.Server
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * Starts block for each BuiltinMcpServer entity that the query reports with state Online, through
 * the kernel's launchOnEach.
 */
suspend fun whenBuiltinServerIsOnline(block: suspend CoroutineScope.(BuiltinMcpServer) -> Unit) = launchOnEach(
  BuiltinMcpServer.each().filter {
    it.state is BuiltInMcpServerState.Online
  }, block
)

fun CoroutineScope.startMcpServer(manager: SettingsManager): Job = launch {
  // collectLatest cancels the running server coroutine when the value changes, and
  // distinctUntilChanged passes on only real toggles. Turning the setting off therefore cancels
  // startMcpServer, and its finally block stops Ktor.
  manager.settings
    .map { it.mcpServerEnabled }
    .distinctUntilChanged()
    .collectLatest { enabled ->
      if (enabled) {
        startMcpServer(BuiltinMcpServer.single())
      }
    }
}


private suspend fun startMcpServer(builtinServer: BuiltinMcpServer) {
  coroutineScope {
    val ktorServer = this.createKtorServer(serverToken = builtinServer.token, port = 3324)
    Logger.debug { "Starting builtin MCP server" }
    try {
      ktorServer.start(wait = false)
      try {
        Logger.info { "Started builtin MCP server" }
        // State becomes Online only after start returns without throwing; awaitCancellation then
        // holds the server open until the setting flow cancels this coroutine.
        change { builtinServer.state = BuiltInMcpServerState.Online }
        awaitCancellation()
      }
      finally {
        Logger.info { "Stopping builtin MCP server" }
        // Runs on cancellation too, so the engine stops before any later restart.
        ktorServer.stop()
      }
    }
    catch (t: Throwable) {
      // The catch also receives the CancellationException from awaitCancellation; ensureActive
      // rethrows it while the scope is cancelled, so a normal shutdown is not recorded as an Error
      // state.
      currentCoroutineContext().ensureActive()
      change { builtinServer.state = BuiltInMcpServerState.Error(t.localizedMessage) }
      Logger.error(t) { "Failed to start builtin MCP server" }
      // keep the error state until the scope is cancelled
      awaitCancellation()
    }
  }
}

private fun CoroutineScope.createKtorServer(
  serverToken: String,
  port: Int,
): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> = embeddedServer(CIO, port = port) {
  install(SSE)
  install(Authentication) {
    bearer("bearer-auth") {
      // Returning the credential accepts the request only when the token equals serverToken; null
      // leaves it unauthenticated.
      authenticate { tokenCredential -> tokenCredential.takeIf { it.token == serverToken } }
    }
  }
  routing {
    authenticate("bearer-auth") {
      mcp()
    }
  }
}

/**
 * Called once per SSE connection, so each session has its own Server and request handlers.
 */
private fun createServer(): Server {
  return Server(
    Implementation(name = "Toolbox MCP Server", version = Build.buildNumber.toString()),
    ServerOptions(
      capabilities = ServerCapabilities(
        prompts = ServerCapabilities.Prompts(listChanged = true),
        resources = ServerCapabilities.Resources(subscribe = true, listChanged = true),
        tools = ServerCapabilities.Tools(listChanged = true),
      )
    )
  )
}

private fun Route.mcp() {
  // Shared by the /sse and /message routes below; entries live only while their SSE call is open.
  val transports = ConcurrentMap<String, SseServerTransport>()

  sse("/sse") {
    heartbeat { period = 5.seconds }
    // The transport points clients at "/message", the POST route registered below.
    val transport = SseServerTransport("/message", this)
    transports[transport.sessionId] = transport
    Logger.info { "New SSE connection established and stored with sessionId: ${transport.sessionId}" }
    try {
      runCatching {
        val server = createServer()
        // The project_id parameter wins over the header; with neither, projectId is null.
        val projectId = call.parameters["project_id"] ?: call.request.headers["X-Toolbox-Project-Id"]
        // Only the header's presence counts, not its value.
        val isStdioProxy = call.request.headers["X-Toolbox-Stdio-Proxy"] != null
        handleConnection(
          transport = transport,
          isStdioProxy = isStdioProxy,
          server = server,
          projectId = projectId
        )
      }.onFailure {
        // Lets cancellation propagate instead of logging it as a connection error.
        currentCoroutineContext().ensureActive()
        Logger.error(it) { "Error handling connection" }
      }
    }
    finally {
      Logger.info { "Server connection closed for sessionId: ${transport.sessionId}" }
      // After removal, POSTs for this session get 404 from mcpPostEndpoint.
      transports.remove(transport.sessionId)
    }
  }
  post("/message") {
    mcpPostEndpoint(transports)
  }
}

private suspend fun RoutingContext.mcpPostEndpoint(transports: ConcurrentMap<String, SseServerTransport>) {
  // No sessionId gives 400; an id not in the map gives 404.
  val sessionId = call.request.queryParameters["sessionId"]
  if (sessionId == null) {
    call.response.status(HttpStatusCode.BadRequest)
    call.respond("sessionId query parameter is not provided")
    return
  }
  Logger.debug { "Received message for sessionId: $sessionId" }
  val transport = transports[sessionId]
  if (transport == null) {
    Logger.warn { "Session not found for sessionId: $sessionId" }
    call.response.status(HttpStatusCode.NotFound)
    call.respond("Session not found")
    return
  }

  transport.handlePostMessage(call)
  Logger.trace { "Message handled for sessionId: $sessionId" }
}


private suspend fun handleConnection(
  transport: SseServerTransport,
  isStdioProxy: Boolean,
  server: Server,
  projectId: String?,
): Nothing {
  // A null projectId gives a null ProjectId.
  val mcpProjectId = projectId?.let(::ProjectId)
  val mcpEntity = change {
    McpServer.new(mcpProjectId, isStdioProxy, server)
  }
  // The entity stays in use until this session ends; handlers are set before connect so early
  // requests are answered.
  useEntity(mcpEntity) { serverEntity ->
    launch {
      serverEntity.updateServerTools()
    }
    server.setRequestHandler<ListToolsRequest>(Method.Defined.ToolsList) { _, _ -> serverEntity.toolList() }
    server.setRequestHandler<CallToolRequest>(Method.Defined.ToolsCall) { request, _ -> serverEntity.callTool(request) }

    // UNDISPATCHED runs connect in the current thread up to its first suspension, before the
    // notification job starts.
    launch(start = CoroutineStart.UNDISPATCHED) {
      server.connect(transport)
    }
    Logger.debug { "Server connected to transport for sessionId: ${transport.sessionId}" }
    launch { serverEntity.notifyToolChanges() }
    awaitCancellation()
  }
}

internal suspend fun McpServer.updateServerTools(): Nothing {
  val server = this
  // Each new host tool set is written to the entity, which notifyToolChanges observes.
  query { server.host.tools() }.launchOnEach { newTools ->
    change { server.tools = newTools }
  }
  // Satisfies the Nothing return type if launchOnEach ever returns.
  error("unreachable")
}

internal suspend fun McpServer.notifyToolChanges(): Nothing {
  // Each change to tools sends a tools/list_changed notification to this session's client.
  query { this@notifyToolChanges.tools }.launchOnEach {
    server.sendToolListChanged()
  }
  error("unreachable")
}

internal fun McpServer.toolList(): ListToolsResult {
  // tools maps external name to client tool, so a tool named "x" under key "a_x" is listed as
  // "a_x"; external tools are sorted by name, then the built-in tools follow in their own order.
  val externalTools = tools.map { (externalToolName, clientTool) -> clientTool.tool.copy(name = externalToolName) }.sortedBy { it.name }
  return ListToolsResult(externalTools + builtinTools(), nextCursor = null)
}

private suspend fun McpServer.callTool(request: CallToolRequest): CallToolResultBase? {
  val externalToolName = request.name
  var result: CallToolResultBase? = null
  tools[externalToolName]?.also {
    result = it.callTool(request)
  }
  // A name missing from tools, or a client call that returns null, falls back to the built-in
  // tools.
  return result ?: callBuiltinTool(request)
}

private suspend fun McpClientTool.callTool(request: CallToolRequest): CallToolResultBase? {
  val originalName = this.tool.name
  // Restores the client's own name, so a call for "a_x" reaches the client as "x".
  return client.client.callTool(request.copy(name = originalName))
}
