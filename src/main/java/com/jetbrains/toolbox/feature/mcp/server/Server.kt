/*
 * Runs a local MCP server on the loopback interface, switched on and off by the `mcpServerEnabled`
 * setting. When the setting turns on, `startMcpServer` creates a `BuiltinMcpServer` entity and
 * runs a Ktor CIO server until cancellation, recording its state as Online or Error. Each
 * authenticated SSE connection stores its transport in a map keyed by session id, and `POST
 * /message` uses that map to route client messages back to the right transport. `handleServer`
 * registers the request handlers on a per-connection `ServerSession` before connecting it. It then
 * keeps the `McpServerSession` entity's resources and tools in step with the host and sends
 * list-changed notifications.
 */
package com.jetbrains.toolbox.feature.mcp.server

import com.jetbrains.toolbox.feature.mcp.host.resources
import com.jetbrains.toolbox.feature.mcp.host.tools
import com.jetbrains.toolbox.settings.SettingsManager

import fleet.kernel.change
import fleet.kernel.rete.UnsatisfiedMatchException
import fleet.kernel.rete.each
import fleet.kernel.rete.filter
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.query
import fleet.kernel.useEntity
import fleet.kernel.withEntities

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.bearer
import io.ktor.server.auth.principal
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
import io.modelcontextprotocol.kotlin.sdk.types.CallToolRequest
import io.modelcontextprotocol.kotlin.sdk.types.CallToolResult
import io.modelcontextprotocol.kotlin.sdk.types.Implementation
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListResourcesResult
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsRequest
import io.modelcontextprotocol.kotlin.sdk.types.ListToolsResult
import io.modelcontextprotocol.kotlin.sdk.types.Method
import io.modelcontextprotocol.kotlin.sdk.types.ReadResourceRequest
import io.modelcontextprotocol.kotlin.sdk.types.RequestResult
import io.modelcontextprotocol.kotlin.sdk.types.ServerCapabilities
import io.modelcontextprotocol.kotlin.sdk.server.ServerSession
import io.modelcontextprotocol.kotlin.sdk.server.ServerOptions
import io.modelcontextprotocol.kotlin.sdk.server.SseServerTransport

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.tinylog.kotlin.Logger

/**
 * Launches `block` for each `BuiltinMcpServer` entity whose state matches `Online`, passing that
 * entity in.
 */
suspend fun whenBuiltinServerIsOnline(block: suspend CoroutineScope.(BuiltinMcpServer) -> Unit) {
  each(BuiltinMcpServer).filter { server -> server.state is BuiltInMcpServerState.Online }.launchOnEach(block)
}

fun CoroutineScope.startMcpServer(manager: SettingsManager): Job = launch {
  // `distinctUntilChanged` ignores settings changes that leave the flag as it was. `collectLatest`
  // cancels the running block when the flag flips, so turning it off cancels the server coroutine
  // and reaches the `finally` that stops Ktor. Each enable creates a fresh entity.
  manager.settings.map { settings ->
    settings.mcpServerEnabled
  }.distinctUntilChanged().collectLatest { enabled ->
    if (enabled) {
      val builtinServer = change { BuiltinMcpServer.new() }
      startMcpServer(builtinServer)
    }
  }
}

private suspend fun startMcpServer(builtinServer: BuiltinMcpServer): Unit = coroutineScope {
  // Uses a fixed port, so a second server on the same port fails to start and is reported as an
  // Error state.
  val ktorServer = createKtorServer(3324)
  Logger.debug { "Starting builtin MCP server" }
  try {
    ktorServer.start(wait = false)
    try {
      Logger.info { "Started builtin MCP server" }
      change {
        builtinServer.setState(BuiltInMcpServerState.Online)
      }
      // Keeps the server running. Cancellation throws here, and the `finally` below then stops
      // Ktor.
      awaitCancellation()  // wait for the coroutine to be cancelled
    }
    finally {
      Logger.info { "Stopping builtin MCP server" }
      ktorServer.stop()
    }
  }
  catch (t: Throwable) {
    // The catch also sees `CancellationException`. This rethrows it when the coroutine is
    // cancelled, so a normal shutdown is never recorded as an Error.
    currentCoroutineContext().ensureActive()
    change {
      builtinServer.setState(BuiltInMcpServerState.Error(t.localizedMessage))
    }
    Logger.error(t) { "Failed to start builtin MCP server" }
    // Suspends in the Error state until the flag changes and `collectLatest` cancels this attempt.
    awaitCancellation()  // wait for the coroutine to be cancelled
  }
}

/**
 * Binds only to 127.0.0.1. Routes inside `authenticate("bearer-auth")` need a bearer token that
 * `authorize` turns into a principal; otherwise Ktor refuses the request.
 */
private fun CoroutineScope.createKtorServer(port: Int): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
  return embeddedServer(factory = CIO,
                        port = port,
                        host = "127.0.0.1") {
    install(SSE)
    install(Authentication) {
      bearer("bearer-auth") {
        authenticate { tokenCredential ->
          BuiltinMcpServerAuth.authorize(tokenCredential.token)
        }
      }
    }
    routing {
      authenticate("bearer-auth") {
        mcp()
      }
    }
  }
}

/**
 * Built fresh for each SSE connection. The `listChanged` capabilities announce the notifications
 * that `notifyResourceChanges` and `notifyToolChanges` send.
 */
internal fun createServer(): ServerSession {
  return ServerSession(
    serverInfo = Implementation(
      name = "Toolbox MCP Server",
      version = "3.0.0.59313"
    ),
    instructions = null,
    options = ServerOptions(
      capabilities = ServerCapabilities(
        prompts = ServerCapabilities.Prompts(listChanged = true),
        resources = ServerCapabilities.Resources(subscribe = false, listChanged = true),
        tools = ServerCapabilities.Tools(listChanged = true),
      )
    )
  )
}

private fun Route.mcp() {
  // Shared by the SSE and POST routes; both read and write it from concurrent calls.
  val transports = ConcurrentMap<String, SseServerTransport>()
  sse("/sse") {
    heartbeat {
      period = 5.seconds
    }
    val transport = SseServerTransport("/message", this)
    // Registered before handling starts, so POSTs that arrive right after the client learns the
    // session id can find the transport.
    transports[transport.sessionId] = transport
    Logger.info { "New SSE connection established and stored with sessionId: ${transport.sessionId}" }
    try {
      try {
        // The principal is the value returned by `BuiltinMcpServerAuth.authorize`; a missing one
        // falls through to the generic `Throwable` catch and is logged.
        val auth = call.principal<BuiltinMcpServerAuth>() ?: throw IllegalArgumentException("No auth provided")
        withEntities(auth) {
          val session = createServer()
          // The query parameter takes precedence over the header; only the proxy header's presence
          // counts.
          val projectId = call.parameters["project_id"] ?: call.request.headers["X-Toolbox-Project-Id"]
          val isStdioProxy = call.request.headers["X-Toolbox-Stdio-Proxy"] != null
          // Records the authenticated client, optional project id and proxy flag together with the
          // session in one entity per connection.
          val serverEntity = change { McpServerSession.new(auth, projectId, isStdioProxy, session) }
          useEntity(serverEntity) {
            handleServer(serverEntity, session, transport)
          }
        }
      }
      catch (e: UnsatisfiedMatchException) {
        // A failed entity match is logged only at debug level, unlike other errors.
        currentCoroutineContext().ensureActive()
        Logger.debug(e.reason)
      }
      catch (t: Throwable) {
        currentCoroutineContext().ensureActive()
        Logger.error(t) { "Error handling connection" }
      }
    }
    finally {
      Logger.info { "Server connection closed for sessionId: ${transport.sessionId}" }
      // `NonCancellable` lets the transport close even while the SSE call is being cancelled. The
      // map entry is removed only after that.
      withContext(NonCancellable) {
        transport.close()
      }
      transports.remove(transport.sessionId)
    }
  }
  post("/message") {
    mcpPostEndpoint(transports)
  }
}

/**
 * Example: `POST /message` without `sessionId` gives 400. With `sessionId=x` and no stored
 * transport it gives 404. Otherwise the body goes to that session's transport.
 */
private suspend fun RoutingContext.mcpPostEndpoint(transports: ConcurrentMap<String, SseServerTransport>) {
  val sessionId = call.request.queryParameters["sessionId"]
  if (sessionId == null) {
    call.respond(HttpStatusCode.BadRequest, "sessionId query parameter is not provided")
    return
  }
  Logger.debug { "Received message for sessionId: $sessionId" }
  val transport = transports[sessionId]
  if (transport == null) {
    Logger.warn { "Session not found for sessionId: $sessionId" }
    call.respond(HttpStatusCode.NotFound, "Session not found")
    return
  }
  transport.handlePostMessage(call)
  Logger.trace { "Message handled for sessionId: $sessionId" }
}

/**
 * Never returns. All child coroutines live until the connection's coroutine is cancelled.
 */
internal suspend fun handleServer(
  serverEntity: McpServerSession,
  server: ServerSession,
  transport: SseServerTransport,
): Nothing = coroutineScope {
  // region resource capability
  launch {
    serverEntity.updateServerResources()
  }
  // Handlers are set before `connect`, so requests sent right after connecting already have a
  // handler.
  server.setRequestHandler<ListResourcesRequest>(
    method = Method.Defined.ResourcesList
  ) { _, _ ->
    serverEntity.resourceList()
  }
  server.setRequestHandler<ReadResourceRequest>(
    method = Method.Defined.ResourcesRead
  ) { request, _ ->
    serverEntity.readResource(request)
  }
  // endregion

  // region tool capability
  launch {
    serverEntity.updateServerTools()
  }
  server.setRequestHandler<ListToolsRequest>(
    method = Method.Defined.ToolsList
  ) { _, _ ->
    serverEntity.toolList()
  }
  server.setRequestHandler<CallToolRequest>(
    method = Method.Defined.ToolsCall
  ) { request, _ ->
    serverEntity.callTool(request)
  }
  // endregion

  launch(start = CoroutineStart.UNDISPATCHED) {
    server.connect(transport)
  }
  Logger.debug { "Server connected to transport for sessionId: ${transport.sessionId}" }

  // Notification senders start only after the connect coroutine has been launched.
  launch {
    serverEntity.notifyResourceChanges()
  }
  launch {
    serverEntity.notifyToolChanges()
  }
  awaitCancellation()  // wait for the coroutine to be cancelled
}

internal suspend fun McpServerSession.updateServerResources(): Nothing {
  val server = this
  // `launchOnEach` is expected not to return; if it ever does, the `error` call below throws.
  query { resources(server.host) }
    .launchOnEach { newResources ->
      change {
        server.setResources(newResources)
      }
    }
  error("unreachable")
}

internal suspend fun McpServerSession.notifyResourceChanges(): Nothing {
  // Sends `resources/list_changed` each time the query over this entity's `resources` yields.
  query { resources }.launchOnEach {
    session.sendResourceListChanged()
  }
  error("unreachable")
}

/**
 * Each resource is exposed under its map key, not its own URI. `readResource` looks up by that
 * same key, so URIs from the list can be read back.
 */
internal fun McpServerSession.resourceList(): ListResourcesResult {
  val resourceList = resources.map { (externalResourceUri, clientResource) ->
    clientResource.resource.copy(uri = externalResourceUri)
  }
  return ListResourcesResult(resourceList, null)
}

internal suspend fun McpServerSession.readResource(request: ReadResourceRequest): RequestResult? {
  val externalResourceUri = request.uri
  val resource = resources[externalResourceUri]
  // An unknown URI yields null.
  return resource?.readResource(request)
}

internal suspend fun McpServerSession.updateServerTools(): Nothing {
  val server = this
  query { tools(server.host) }
    .launchOnEach { newTools ->
      change {
        server.setTools(newTools)
      }
    }
  error("unreachable")
}

internal suspend fun McpServerSession.notifyToolChanges(): Nothing {
  query { tools }.launchOnEach {
    session.sendToolListChanged()
  }
  error("unreachable")
}

/**
 * Example: mirrored tools keyed "b" and "a" are listed as a, b, followed by `builtinTools()`,
 * which are appended unsorted.
 */
internal fun McpServerSession.toolList(): ListToolsResult {
  val toolList = tools.map { (externalToolName, clientTool) ->
    clientTool.tool.copy(name = externalToolName)
  }.sortedBy { tool ->
    tool.name
  }
  return ListToolsResult(toolList + builtinTools(), null)
}

internal suspend fun McpServerSession.callTool(request: CallToolRequest): CallToolResult? {
  val externalToolName = request.name
  val tool = tools[externalToolName]

  // Falls back to `callBuiltinTool` both when the name is not a mirrored tool and when that tool's
  // `callTool` returns null.
  return tool?.callTool(request) ?: callBuiltinTool(request)
}
