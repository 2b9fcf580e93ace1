/*
 * Tracks a Claude Desktop client record against its JSON config file under the config home, and
 * writes an MCP server entry into that file. detectApplications creates or deletes the
 * "ClaudeDesktop" record, inside change blocks, depending on whether the file exists. For an
 * existing CONFIGURED record, it checks that the file still holds the entry built from the
 * record's token. configure issues a fresh token, stores it on the record, and writes the matching
 * entry, so the record's token and the file stay paired.
 */
package com.jetbrains.toolbox.feature.mcp.applications.claude

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplication
import com.jetbrains.toolbox.feature.mcp.applications.McpClientApplicationHandler
import com.jetbrains.toolbox.feature.mcp.applications.buildUpdatedConfig
import com.jetbrains.toolbox.feature.mcp.applications.readExistingConfig
import com.jetbrains.toolbox.feature.mcp.applications.stdioServerEntry
import com.jetbrains.toolbox.feature.mcp.applications.writeConfig
import com.jetbrains.toolbox.feature.mcp.server.BuiltinMcpServerAuth
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.platform.image.image
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.resource.jvm.jvmResourceReader
import fleet.kernel.change
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class ClaudeDesktopApplicationHandler(
    private val paths: WellKnownPaths,
    private val fs: FileSystem,
    private val osIntegrationManager: OSIntegrationManager,
) : McpClientApplicationHandler {
    /**
     * A getter, so the path is rebuilt from paths.configHome on every use.
     */
    private val configPath: Path
        get() = paths.configHome / "Claude/claude_desktop_config.json"

    override suspend fun detectApplications() {
        val configExists = withContext(Dispatchers.IO) {
            // metadataOrNull yields null for a missing path, and a directory is not a regular
            // file, so both count as absent.
            fs.metadataOrNull(configPath)?.isRegularFile == true
        }

        if (configExists) {
            val existing = McpClientApplication.byHandlerId("ClaudeDesktop")
            if (existing == null) {
                change {
                    McpClientApplication.new("ClaudeDesktop")
                }
            } else {
                updateExisting(existing)
            }
        } else {
            // Without the file, any record is removed; the safe call does nothing when there is
            // none.
            change {
                McpClientApplication.byHandlerId("ClaudeDesktop")?.delete()
            }
        }
    }

    private suspend fun updateExisting(application: McpClientApplication) {
        // Records in any other state only lose their auth, and the file is not checked.
        if (application.rawState != McpClientApplication.State.CONFIGURED) {
            change {
                application.auth?.delete()
            }
            return
        }

        // A missing token, an unreadable file or a mismatched entry sets CONFIGURATION_ERROR and
        // revokes the token.
        if (!validateConfig(application)) {
            change {
                application.state = McpClientApplication.State.CONFIGURATION_ERROR
                application.auth?.delete()
            }
        }
    }

    private suspend fun validateConfig(application: McpClientApplication): Boolean {
        val auth = application.auth
        if (auth == null) {
            Logger.trace { "Auth was revoked" }
            return false
        }

        val stdioConfig = stdioServerEntry(osIntegrationManager, auth.accessToken)

        // Any Throwable from reading is logged at trace level and counts as invalid instead of
        // propagating.
        val existingConfig = try {
            withContext(Dispatchers.IO) {
                readExistingConfig(fs, configPath)
            }
        } catch (e: Throwable) {
            Logger.trace(e) { "Failed to read config at $configPath" }
            return false
        }

        if (existingConfig == null) {
            Logger.trace { "No existing config found at $configPath" }
            return false
        }

        val mcpServers = existingConfig["mcpServers"]
        if (mcpServers == null) {
            Logger.trace { "No 'mcpServers' found in config at $configPath" }
            return false
        }

        // mcpServers must be a JSON object, since jsonObject throws for other element kinds.
        val jetBrainsValue = mcpServers.jsonObject["JetBrains"]
        if (jetBrainsValue == null) {
            Logger.trace { "No 'JetBrains' found in 'mcpServers' in config at $configPath" }
            return false
        }

        // JsonObject equality is structural, so any edited field or a different token fails the
        // check.
        return jetBrainsValue.jsonObject == stdioConfig
    }

    override fun name(application: McpClientApplication) = "Claude"

    override fun image(application: McpClientApplication): Image = CLAUDE_IMAGE

    override suspend fun configure(application: McpClientApplication) {
        val existingConfig = readExistingConfig(fs, configPath)

        val newToken = BuiltinMcpServerAuth.newAccessToken()
        change {
            // The old auth is deleted before the new one is attached, so only the new token stays
            // on the record.
            application.auth?.delete()
            application.auth = BuiltinMcpServerAuth.newPersistent("Claude", newToken)
        }

        // This token is the same one stored above, which validateConfig later compares against.
        val stdioConfig = stdioServerEntry(osIntegrationManager, newToken)
        val updatedConfig = buildUpdatedConfig(existingConfig, "mcpServers", stdioConfig)
        writeConfig(fs, configPath, updatedConfig)
    }

    companion object {
        /**
         * Loaded once for the class and shared by every application.
         */
        private val CLAUDE_IMAGE = jvmResourceReader().image("images/applications/claude.svg").image
    }
}
