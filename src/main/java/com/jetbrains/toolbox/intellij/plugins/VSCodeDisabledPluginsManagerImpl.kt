/*
 * Reads, writes and removes one row of an editor's SQLite state database through JDBC, each call
 * opening its own connection on the IO dispatcher via withDatabase. The tool ID picks the user
 * data folder, which also decides matches. stateDatabase throws for any other tool, so callers
 * check matches first. The stored value is a JSON array, converted to and from PluginId.
 */
package com.jetbrains.toolbox.intellij.plugins

import com.jetbrains.toolbox.common.WellKnownPaths
import com.jetbrains.toolbox.platform.tools.PluginId
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.model.ToolInstance
import java.nio.file.Files
import java.sql.Connection
import java.sql.DriverManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okio.Path

/**
 * The disabled extensions of the VS Code-like editors: the editor keeps them as a JSON list of
 * `{"id": ...}` under the key `extensionsIdentifiers/disabled` of the ItemTable in the SQLite
 * database `User/globalStorage/state.vscdb` of its user data folder.
 */
class VSCodeDisabledPluginsManagerImpl(private val wellKnownPaths: WellKnownPaths) : ToolDisabledPluginsManager {
  @Serializable
  private data class ExtensionIdentifier(val id: String)

  /**
   * ignoreUnknownKeys lets decoding skip any fields of stored entries other than id.
   */
  private val json = Json { ignoreUnknownKeys = true }

  override suspend fun getDisabledPluginsIds(toolInstance: ToolInstance): List<PluginId> {
    // An editor that never ran has no database and so no disabled extensions.
    if (!Files.exists(stateDatabase(toolInstance).toNioPath())) return emptyList()
    val value = withDatabase(toolInstance) { connection ->
      connection.prepareStatement("SELECT value FROM ItemTable WHERE key = ?").use { statement ->
        statement.setString(1, DISABLED_KEY)
        // Only the first matching row is read; a missing key gives null, which the elvis turns
        // into an empty list.
        statement.executeQuery().use { if (it.next()) it.getString(1) else null }
      }
    } ?: return emptyList()
    // Example: [{"id":"a.b"}] becomes listOf(PluginId("a.b")); malformed JSON makes
    // decodeFromString throw.
    return json.decodeFromString<List<ExtensionIdentifier>>(value).map { PluginId(it.id) }
  }

  override suspend fun saveDisabledPluginsIds(toolInstance: ToolInstance, disabledPluginsIds: List<PluginId>) {
    // As for the IntelliJ-based tools, an empty list leaves the stored one; removeDisabledPluginsIds clears it.
    if (disabledPluginsIds.isEmpty()) return
    // distinct drops duplicate IDs, so [a, a, b] is stored as [{"id":"a"},{"id":"b"}].
    val value = json.encodeToString(disabledPluginsIds.map { ExtensionIdentifier(it.id) }.distinct())
    // Creates the globalStorage folder, so the database file can be created there for an editor
    // that never ran.
    Files.createDirectories(stateDatabase(toolInstance).parent!!.toNioPath())
    withDatabase(toolInstance) { connection ->
      connection.createStatement().use { it.executeUpdate("CREATE TABLE IF NOT EXISTS ItemTable (key TEXT UNIQUE ON CONFLICT REPLACE, value BLOB)") }
      // INSERT OR REPLACE overwrites the earlier value of the key, so the saved list replaces the
      // stored one.
      connection.prepareStatement("INSERT OR REPLACE INTO ItemTable (key, value) VALUES (?, ?)").use { statement ->
        statement.setString(1, DISABLED_KEY)
        statement.setString(2, value)
        statement.executeUpdate()
      }
    }
  }

  override suspend fun removeDisabledPluginsIds(toolInstance: ToolInstance) {
    // Without a database there is nothing to remove, and connecting would create the file.
    if (!Files.exists(stateDatabase(toolInstance).toNioPath())) return
    withDatabase(toolInstance) { connection ->
      connection.prepareStatement("DELETE FROM ItemTable WHERE key = ?").use { statement ->
        statement.setString(1, DISABLED_KEY)
        statement.executeUpdate()
      }
    }
  }

  /**
   * Only the four editors known to userDataFolderName match.
   */
  override fun matches(toolInstance: ToolInstance): Boolean = userDataFolderName(toolInstance) != null

  private fun userDataFolderName(toolInstance: ToolInstance): String? = when (toolInstance.tool.toolId) {
    WellKnownApplications.vsCode -> "Code"
    WellKnownApplications.vsCodium -> "VSCodium"
    WellKnownApplications.cursor -> "Cursor"
    WellKnownApplications.windsurf -> "Windsurf"
    else -> null
  }

  private fun stateDatabase(toolInstance: ToolInstance): Path {
    val folderName = userDataFolderName(toolInstance) ?: error("${toolInstance.tool.toolId} is not a VS Code-like editor")
    // Example: for VSCodium the path is configHome/VSCodium/User/globalStorage/state.vscdb.
    return wellKnownPaths.configHome / folderName / "User" / "globalStorage" / "state.vscdb"
  }

  /**
   * use closes the connection even when block throws; the blocking JDBC work stays off the
   * caller's dispatcher.
   */
  private suspend fun <T> withDatabase(toolInstance: ToolInstance, block: (Connection) -> T): T = withContext(Dispatchers.IO) {
    DriverManager.getConnection("jdbc:sqlite:${stateDatabase(toolInstance)}").use(block)
  }

  private companion object {
    const val DISABLED_KEY = "extensionsIdentifiers/disabled"
  }
}
