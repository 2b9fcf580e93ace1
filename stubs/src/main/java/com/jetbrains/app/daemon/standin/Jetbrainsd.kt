// Stand-in for jetbrainsd, the local JetBrains daemon (a native program in no part): its launcher and its HTTP/WebSocket API on the Unix socket.
package com.jetbrains.app.daemon.standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.ApplicationStarted
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.cio.unixConnector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.httpMethod
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.path.Path
import kotlin.io.path.createDirectories
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private const val VERSION = "0.5.2142"

private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

@Serializable private class Status(val version: String, val pid: Long)
@Serializable private class Application(val executable: String, val pid: Long)
@Serializable private data class Icon(val light: String? = null, val dark: String? = null)
@Serializable private class IntellijWorkspace(val path: String, val title: String, val productCodes: List<String>, val lastModified: Long? = null, val icon: Icon? = null)
@Serializable private class IntellijWorkspaces(val workspaces: List<IntellijWorkspace>)
@Serializable private class Ids(val ids: List<String>)
@Serializable private data class IntellijOpenMethod(val toolName: String, val toolPath: String, val productCode: String)
@Serializable private class Id(val id: String)
@Serializable private data class Workspace(
  val id: String, val title: String, val location: String, val environmentId: String, val favorite: Boolean,
  val lastModified: Long? = null, val icon: Icon? = null,
)
@Serializable private data class OpenMethod(val id: String, val title: String)
@Serializable private class Root(val type: String, val path: String)
@Serializable private class Favorite(val favorite: Boolean)
@Serializable private class DefaultOpenMethod(val openMethodId: String)
@Serializable private class OpenResult(val type: String, val message: String? = null)

/** A workspace as kept here: what the client sees, its folder, the products that know it and its default method. */
private data class Kept(val workspace: Workspace, val path: String, val productCodes: List<String>, val defaultMethod: String? = null)

private data class State(val workspaces: List<Kept> = emptyList(), val methods: Map<String, IntellijOpenMethod> = emptyMap())

private val state = MutableStateFlow(State())

private fun openMethods(state: State, workspaceId: String): List<OpenMethod> {
  val kept = state.workspaces.find { it.workspace.id == workspaceId } ?: return emptyList()
  return state.methods.filter { it.value.productCode in kept.productCodes }
    .map { OpenMethod(it.key, it.value.toolName) }
    .sortedByDescending { it.id == kept.defaultMethod }
}

/**
 * Without arguments (or with `--require-version V`): the launcher. It exits 0 once a daemon answers on the socket,
 * starting the server first (detached, its output in the data folder's logs) when none does; 2 when the server
 * does not answer in time. The client runs it in the daemon's data folder. `--serve`: the server itself.
 */
fun main(args: Array<String>) {
  val dataDir = Path(System.getProperty("user.dir"))
  val socket = System.getenv("XDG_RUNTIME_DIR")?.takeIf { it.isNotEmpty() }?.let { Path(it, "jetbrainsd.sock") }
    ?: dataDir.resolve("jetbrainsd.sock")
  if (args.firstOrNull() == "--serve") return serve(socket)
  if (answers(socket)) {
    println("jetbrainsd $VERSION is running on $socket")
    exitProcess(0)
  }
  val log = dataDir.resolve("logs").createDirectories().resolve("jetbrainsd.log").toFile()
  ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"),
    "com.jetbrains.app.daemon.standin.JetbrainsdKt", "--serve")
    .redirectInput(File("/dev/null")).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log))
    .start()
  repeat(300) {
    if (answers(socket)) {
      println("Started jetbrainsd $VERSION on $socket")
      exitProcess(0)
    }
    Thread.sleep(100)
  }
  println("jetbrainsd did not answer on $socket, see $log")
  exitProcess(2)
}

/** Whether a daemon answers `GET /status` on [socket]. */
private fun answers(socket: Path): Boolean = try {
  SocketChannel.open(UnixDomainSocketAddress.of(socket)).use { channel ->
    channel.write(ByteBuffer.wrap("GET /status HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n".toByteArray()))
    val buffer = ByteBuffer.allocate(4096)
    val answer = StringBuilder()
    while (channel.read(buffer) >= 0) {
      answer.append(String(buffer.array(), 0, buffer.position()))
      buffer.clear()
    }
    answer.startsWith("HTTP/1.1 200")
  }
} catch (e: Exception) {
  false
}

private suspend inline fun <reified T> ApplicationCall.body(): T = json.decodeFromString(receiveText())

private suspend inline fun <reified T> ApplicationCall.answer(value: T) =
  respondText(json.encodeToString(value), ContentType.Application.Json)

/** Sends each distinct value of [values] as a JSON text frame while the socket is open. */
private suspend inline fun <reified T> DefaultWebSocketServerSession.stream(values: Flow<T>) =
  values.distinctUntilChanged().collect { send(Frame.Text(json.encodeToString(it))) }

private fun serve(socket: Path) {
  Files.deleteIfExists(socket)
  embeddedServer(CIO, configure = { unixConnector(socket.toString()) }) {
    install(WebSockets)
    intercept(ApplicationCallPipeline.Monitoring) { println("${context.request.httpMethod.value} ${context.request.path()}") }
    routing {
      get("/status") { call.answer(Status(VERSION, ProcessHandle.current().pid())) }
      post("/system/application") {
        val application = call.body<Application>()
        println("Application: ${application.executable} (pid ${application.pid})")
        call.respond(HttpStatusCode.OK)
      }
      // The whole current list of IntelliJ workspaces: a known folder keeps its id, a folder no longer listed goes.
      post("/intellij/workspaces") {
        val sent = call.body<IntellijWorkspaces>().workspaces
        val next = state.updateAndGetWorkspaces { old ->
          sent.map { w ->
            val kept = old.find { it.path == w.path }
            val id = kept?.workspace?.id ?: UUID.randomUUID().toString()
            Kept(Workspace(id, w.title, w.path, "local", kept?.workspace?.favorite ?: false, w.lastModified, w.icon),
              w.path, w.productCodes, kept?.defaultMethod)
          }
        }
        println("IntelliJ workspaces: ${next.map { "${it.workspace.id} ${it.path}" }}")
        call.answer(Ids(sent.map { w -> next.first { it.path == w.path }.workspace.id }))
      }
      // One open method per tool launcher.
      post("/intellij/open-methods") {
        val method = call.body<IntellijOpenMethod>()
        var id = ""
        state.update { s ->
          id = s.methods.entries.find { it.value.toolPath == method.toolPath }?.key ?: UUID.randomUUID().toString()
          s.copy(methods = s.methods + (id to method))
        }
        println("Open method $id: ${method.toolName} ${method.toolPath} (${method.productCode})")
        call.answer(Id(id))
      }
      delete("/workspaces/open-methods/{id}") {
        val id = call.parameters["id"]!!
        if (id !in state.value.methods) return@delete call.respond(HttpStatusCode.NotFound)
        state.update { it.copy(methods = it.methods - id) }
        println("Removed open method $id")
        call.respond(HttpStatusCode.OK)
      }
      delete("/workspaces/{id}") {
        val id = call.parameters["id"]!!
        if (state.value.workspaces.none { it.workspace.id == id }) return@delete call.respond(HttpStatusCode.NotFound)
        state.updateAndGetWorkspaces { old -> old.filter { it.workspace.id != id } }
        call.respond(HttpStatusCode.OK)
      }
      put("/workspaces/{id}/favorite") {
        val favorite = call.body<Favorite>().favorite
        val found = state.changeWorkspace(call.parameters["id"]!!) { it.copy(workspace = it.workspace.copy(favorite = favorite)) }
        call.respond(if (found) HttpStatusCode.OK else HttpStatusCode.NotFound)
      }
      put("/workspaces/{id}/default-open-method") {
        val method = call.body<DefaultOpenMethod>().openMethodId
        val found = state.changeWorkspace(call.parameters["id"]!!) { it.copy(defaultMethod = method) }
        call.respond(if (found) HttpStatusCode.OK else HttpStatusCode.NotFound)
      }
      get("/workspaces/{id}/roots") {
        val kept = state.value.workspaces.find { it.workspace.id == call.parameters["id"] }
          ?: return@get call.respond(HttpStatusCode.NotFound)
        call.answer(listOf(Root("local", kept.path)))
      }
      webSocket("/workspaces/ws") {
        stream(state.map { s -> s.workspaces.map { it.workspace } })
      }
      webSocket("/workspaces/{id}/open-methods/ws") {
        val id = call.parameters["id"]!!
        stream(state.map { openMethods(it, id) })
      }
      // Runs the method's tool with the workspace's folder; the first (and only) frame says how that went.
      webSocket("/workspaces/{id}/open/{methodId}/ws") {
        val s = state.value
        val kept = s.workspaces.find { it.workspace.id == call.parameters["id"] }
        val method = s.methods[call.parameters["methodId"]]
        val result = when {
          kept == null -> OpenResult("failure", "No workspace ${call.parameters["id"]}")
          method == null -> OpenResult("failure", "No open method ${call.parameters["methodId"]}")
          else -> try {
            ProcessBuilder(method.toolPath, kept.path).inheritIO().redirectInput(File("/dev/null")).start()
            println("Opened ${kept.path} with ${method.toolPath}")
            OpenResult("success")
          } catch (e: Exception) {
            OpenResult("failure", e.message ?: e.javaClass.name)
          }
        }
        send(Frame.Text(json.encodeToString(result)))
        close()
      }
    }
    monitor.subscribe(ApplicationStarted) { println("jetbrainsd $VERSION (pid ${ProcessHandle.current().pid()}) on $socket") }
  }.start(wait = true)
}

private fun MutableStateFlow<State>.updateAndGetWorkspaces(change: (List<Kept>) -> List<Kept>): List<Kept> {
  update { it.copy(workspaces = change(it.workspaces)) }
  return value.workspaces
}

private fun MutableStateFlow<State>.changeWorkspace(id: String, change: (Kept) -> Kept): Boolean {
  var found = false
  update { s -> s.copy(workspaces = s.workspaces.map { if (it.workspace.id == id) change(it).also { found = true } else it }) }
  return found
}
