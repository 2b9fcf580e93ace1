/*
 * Runs the MCP client applications module against a real rhizome store and a temporary home, and
 * checks the config file for the application named "Claude". A configuration request must write
 * the server entry while keeping the file's other content. After the store is reopened, the
 * application must still be CONFIGURED and not detected a second time. withMcpApplications opens
 * the kernel in dir/rhizome and builds Koin with the fake paths and executable; it runs the block
 * and then closes Koin and cancels the scope. Every dependency outside this path is an unused()
 * proxy that throws if called.
 */
package com.jetbrains.toolbox.feature.mcp.applications

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.rhizome.withInitializedKernel
import com.jetbrains.toolbox.shell.ShellEnvironment
import fleet.kernel.change
import fleet.kernel.waitFor
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import org.koin.core.Koin
import org.koin.dsl.koinApplication
import org.koin.dsl.module

class ClaudeDesktopConfigurationTest {
  @Test
  fun `Configure on the MCP page writes the app's server into Claude Desktop's config`() = runBlocking {
    // The config lives under dir/config, the configHome that withMcpApplications reports.
    val dir = Files.createTempDirectory("claude-home")
    val config = dir.resolve("config/Claude/claude_desktop_config.json")
    config.parent.createDirectories()
    // An existing server entry and an unrelated top-level key, both of which must survive the
    // write.
    config.writeText("""{"mcpServers": {"other": {"command": "other"}}, "theme": "dark"}""")
    // Never created; only its path must appear in the written entry.
    val executable = dir.resolve("bin/jetbrains-toolbox")

    withMcpApplications(dir, executable) {
      // Detection, the request and the state change must all finish within 15 seconds.
      val application = withTimeout(15.seconds) {
        // The existing config file is what makes Claude Desktop detected.
        waitFor { McpClientApplication.all().any { it.name() == "Claude" } }
        // single() also asserts that detection produced exactly one such application.
        val application = McpClientApplication.all().single { it.name() == "Claude" }
        // The page's "Configure" button adds this request; the app handles it.
        change { McpClientApplicationConfigurationRequest.new(application) }
        // waitFor keeps checking until the request has been handled and the state is CONFIGURED.
        waitFor { application.state == McpClientApplication.State.CONFIGURED }
        application
      }

      val written = Json.parseToJsonElement(config.readText()).jsonObject
      val servers = written["mcpServers"]!!.jsonObject
      // The other server is kept, and the new entry is added under jetbrains-app.
      assertEquals(setOf("other", "jetbrains-app"), servers.keys)
      // Top-level keys besides mcpServers are preserved.
      assertEquals("dark", written["theme"]!!.jsonPrimitive.content)
      val entry = servers["jetbrains-app"]!!.jsonObject
      // The entry launches the executable from OSIntegrationManager with the single argument
      // --mcp.
      assertEquals(executable.toString(), entry["command"]!!.jsonPrimitive.content)
      assertEquals("--mcp", entry["args"]!!.jsonArray.single().jsonPrimitive.content)
      // The token in env must match the access token in the application's auth; !! fails if no
      // auth was stored.
      assertEquals(application.auth!!.accessToken, entry["env"]!!.jsonObject["TB_MCP_AUTH_TOKEN"]!!.jsonPrimitive.content)
    }
  }

  @Test
  fun `a configured Claude Desktop is found configured after a restart, not detected anew`() = runBlocking {
    val dir = Files.createTempDirectory("claude-home")
    // An empty JSON object is enough for the application to be detected.
    dir.resolve("config/Claude").createDirectories().resolve("claude_desktop_config.json").writeText("{}")
    val executable = dir.resolve("bin/jetbrains-toolbox")
    // The first session configures the application; when the block ends, Koin is closed and the
    // scope cancelled while the store stays on disk.
    withMcpApplications(dir, executable) {
      withTimeout(15.seconds) {
        waitFor { McpClientApplication.all().any { it.name() == "Claude" } }
        val application = McpClientApplication.all().single { it.name() == "Claude" }
        change { McpClientApplicationConfigurationRequest.new(application) }
        waitFor { application.state == McpClientApplication.State.CONFIGURED }
      }
    }
    // The stored application comes in with its handler's registration, so detection finds it.
    withMcpApplications(dir, executable) { koin ->
      withTimeout(15.seconds) {
        // In the second session the stored application must appear again.
        waitFor { McpClientApplication.all().any { it.name() == "Claude" } }
        // Runs one more detection pass to completion before the check, so a duplicate would
        // already exist.
        koin.get<McpClientApplications>().scheduleDetection().join()
      }
      // Exactly one Claude entry, still CONFIGURED: detection matched the stored one instead of
      // adding a new DETECTED one.
      assertEquals(listOf(McpClientApplication.State.CONFIGURED), McpClientApplication.all().filter { it.name() == "Claude" }.map { it.state })
    }
  }
}

/** The store (in [dir]/rhizome) and the MCP client applications as the start joins them, while [block] runs. */
private suspend fun withMcpApplications(dir: Path, executable: Path, block: suspend CoroutineScope.(Koin) -> Unit) =
  withInitializedKernel(listOf(McpClientApplicationConfigurationRequest, BuiltinMcpServerAuth), dir.resolve("rhizome"), Clock.System) {
    // A SupervisorJob child of the block's job: a failing child of this scope doesn't cancel the
    // block, and the scope is cancelled in finally.
    val scope = CoroutineScope(coroutineContext + SupervisorJob(coroutineContext[Job]))
    // The test bindings come first, then mcpApplicationsModule, which resolves its dependencies
    // from them.
    val koin = koinApplication {
      modules(
        module {
          single<CoroutineScope> { scope }
          single<FileSystem> { FileSystem.SYSTEM }
          // Only home and configHome are real; any other WellKnownPaths member throws through the
          // proxy.
          single<WellKnownPaths> {
            object : WellKnownPaths by unused() {
              override val home = dir.toOkioPath()
              override val configHome = dir.resolve("config").toOkioPath()
            }
          }
          single<OSIntegrationManager> {
            object : OSIntegrationManager by unused() {
              /**
               * The path written as the command into the client's config.
               */
              override val applicationExecutable = executable.toOkioPath()
            }
          }
          // Nothing on this path may touch ShellEnvironment; any call throws.
          single<ShellEnvironment> { unused() }
        },
        mcpApplicationsModule,
      )
    }
    try {
      // The block gets the Koin instance, so it can fetch McpClientApplications itself.
      block(koin.koin)
    }
    finally {
      // Koin is closed before the scope is cancelled, in both normal and failing runs.
      koin.close()
      scope.cancel()
    }
  }

/**
 * A JDK dynamic proxy, so T must be an interface. Each call, including toString, equals and
 * hashCode, throws an exception that names the type and method, e.g. "ShellEnvironment.x is not on
 * this path".
 */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
