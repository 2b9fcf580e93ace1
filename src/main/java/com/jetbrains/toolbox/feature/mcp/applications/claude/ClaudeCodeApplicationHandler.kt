/*
 * Points the Claude Code client at the built-in MCP server. `configure` first swaps the
 * application's stored auth for a fresh persistent token. It then waits for the shell environment,
 * locates the `claude` executable and runs `claude mcp remove` followed by `claude mcp add` for
 * the user-scope `jetbrains-app` entry. `serverEntry` builds the same SSE URL and bearer header as
 * JSON for the config file returned by `configPath`. Every command runs through `execute`, which
 * uses the shell's PATH and captures combined output.
 */
package com.jetbrains.toolbox.feature.mcp.applications.claude

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.shell.ShellEnvironment
import fleet.kernel.change
import io.ktor.http.HttpHeaders
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

// ~/.claude.json
class ClaudeCodeApplicationHandler(
  private val paths: WellKnownPaths,
  private val shellEnvironment: ShellEnvironment,
  fileSystem: FileSystem,
) : ClaudeApplicationHandler(fileSystem, ClaudeCodeApplicationHandler::class) {
  override fun configPath(): Path = paths.claudeCodeConfigPath

  /**
   * Mirrors the URL and header passed to `claude mcp add` in `configure`, so a change to either
   * must be made in both places.
   */
  override fun serverEntry(accessToken: String): JsonObject = buildJsonObject {
    put("type", "sse")
    put("url", "http://localhost:3324/sse")
    putJsonObject("headers") {
      put(HttpHeaders.Authorization, "Bearer $accessToken")
    }
  }

  override fun name(application: McpClientApplication) = "Claude Code"

  override suspend fun configure(application: McpClientApplication) {
    BuiltinMcpServerAuth.newAccessToken().let { accessToken ->
      change {
        // The old auth entity is deleted before the new one is set, within one change block.
        application.auth?.let { delete(it) }
        application.setAuth(BuiltinMcpServerAuth.newPersistent("Claude Code", accessToken))
      }

      shellEnvironment.awaitInitialization()
      val claude = shellEnvironment.findExecutable("claude")
                   ?: throw IOException("Cannot find shell executable: claude")

      // A failed removal is only logged at debug level and the add still runs, because there may
      // be no existing entry to remove.
      listOf(claude.toString(), "mcp", "remove", "jetbrains-app", "--scope", "user").let { cmd ->
        val (exitCode, output) = execute(cmd)
        if (exitCode != 0) {
          Logger.debug { "Failed to remove existing MCP config: $exitCode.\nCommand:\n${cmd.joinToString(" ")}\nOutput:\n$output" }
        }
      }

      listOf(claude.toString(),
             "mcp", "add", "jetbrains-app",
             "--scope", "user", "--transport", "sse", "http://localhost:3324/sse",
             "--header", "Authorization: Bearer $accessToken").let { cmd ->
        val (exitCode, output) = execute(cmd)
        if (exitCode != 0) {
          Logger.warn {
            """
          Failed to add MCP config: $exitCode.
          Command:
          ${cmd.joinToString(" ") { if (it.startsWith("Authorization:")) "Authorization: Bearer ***" else it }}
          Output:
          $output
        """.trimIndent()
          }
          throw IOException("Failed to add MCP config: $exitCode")
        }
      }
    }
  }

  /**
   * Returns the exit code paired with merged stdout and stderr. The output is copied in a child
   * coroutine while waiting for exit, so a full pipe cannot stall the process. `coroutineScope`
   * also waits for that copy to finish before the pair is used.
   */
  private suspend fun execute(args: List<String>) = coroutineScope {
    ProcessBuilder().apply {
      // Gives the child process the user's shell PATH instead of this process's own.
      environment()["PATH"] = shellEnvironment.pathString
      command(args)
      redirectErrorStream(true)
    }.let { processBuilder ->
      withContext(Dispatchers.IO) {
        processBuilder.start()
      }.let { process ->
        ByteArrayOutputStream().let { output ->
          launch(Dispatchers.IO) {
            process.inputStream.use { inputStream ->
              inputStream.copyTo(output)
            }
          }
          process.onExit().await()
          process.exitValue() to output
        }
      }
    }
  }

  companion object {
    val WellKnownPaths.claudeCodeConfigPath: Path
      get() = home.resolve(".claude.json")
  }
}
