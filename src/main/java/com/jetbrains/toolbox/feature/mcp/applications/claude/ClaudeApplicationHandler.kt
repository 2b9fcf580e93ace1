/*
 * Keeps one Claude-type MCP client application record in step with a config file on disk.
 * Detection checks the file's metadata on the IO dispatcher. It then creates a record if none
 * exists, re-checks an existing one, or deletes the record when the file is absent. Checking reads
 * the config, looks up mcpServers then jetbrains-app, and compares that entry with the one
 * subclasses build from the stored access token. A mismatch or read failure marks a configured app
 * as errored and removes its auth. Subclasses supply the config path and the expected server
 * entry.
 */
package com.jetbrains.toolbox.feature.mcp.applications.claude

import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.readExistingConfig
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import fleet.kernel.change
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger
import kotlin.reflect.KClass

abstract class ClaudeApplicationHandler(
    private val fileSystem: FileSystem,
    clazz: KClass<out ClaudeApplicationHandler>
) : McpClientApplicationHandler(clazz) {
    protected abstract fun configPath(): Path

    override suspend fun detectApplications() {
        val configPath = configPath()
        val metadata = withContext(Dispatchers.IO) { fileSystem.metadataOrNull(configPath) }
        // Only a regular file counts here, so a directory or a missing path (null metadata) falls
        // through to deleting the record.
        if (metadata?.isRegularFile == true) {
            val app = singleOrNull()
            if (app == null) {
                change { new() }
            } else {
                updateExisting(app)
            }
        } else {
            change {
                singleOrNull()?.let { delete(it) }
            }
        }
    }

    private suspend fun updateExisting(application: McpClientApplication) {
        // Apps not in CONFIGURED state lose their auth without reading the file; configured ones
        // keep it only while the entry still matches.
        if (application.rawState == McpClientApplication.State.CONFIGURED) {
            if (validateConfig(application)) return else {
                change {
                    application.setState(McpClientApplication.State.CONFIGURATION_ERROR)
                    application.auth?.let { delete(it) }
                }
            }
        } else {
            change {
                application.auth?.let { delete(it) }
            }
        }
    }

    private suspend fun validateConfig(application: McpClientApplication): Boolean {
        val auth = application.auth ?: return run {
            Logger.trace { "Auth was revoked" }
            false
        }
        val config = serverEntry(auth.accessToken)
        val path = configPath()
        // Any exception from reading is logged at trace level and treated as a mismatch rather
        // than thrown to the caller.
        val existing = try {
            withContext(Dispatchers.IO) { fileSystem.readExistingConfig(path) }
        } catch (e: Throwable) {
            Logger.trace(e) { "Failed to read config at $path" }
            return false
        } ?: run {
            Logger.trace { "No existing config found at $path" }
            return false
        }
        val existingServers = existing["mcpServers"]?.jsonObject ?: run {
            Logger.trace { "No 'mcpServers' found in config at $path" }
            return false
        }
        val jetBrainsApp = existingServers["jetbrains-app"]?.jsonObject ?: run {
            Logger.trace { "No 'jetbrains-app' found in 'mcpServers' in config at $path" }
            return false
        }
        // JsonObject equality compares keys and values, so any differing field, such as another
        // access token, fails the check.
        return jetBrainsApp == config
    }

    protected abstract fun serverEntry(accessToken: String): JsonObject

    override fun image(application: McpClientApplication): Image = CLAUDE_IMAGE

    companion object {
        private val CLAUDE_IMAGE = jvmResourceReader().image("images/applications/claude.svg").image
    }
}
