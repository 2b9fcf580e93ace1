/*
 * Loads, repairs and saves the settings file as a state flow of SelfSettings. At construction,
 * loadSettingsOnStart returns defaults until storage holds a first run date. Otherwise it makes
 * sure the file exists and is not empty, then loadSettings decodes it. If strict decoding fails,
 * the file is backed up and salvaged section by section through loadSafe, safePrimitiveAt and
 * getNodeSafe. Once a first run date exists, each new settings value is written back by
 * saveSettings; the proxy password lives in the keychain, not the file.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.Keychain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

class SettingsManagerImpl(
  val settingsFile: Path,
  private val storage: StorageManager,
  private val keychain: Keychain,
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope,
) : SettingsManager {
  /**
   * Read from and written to the keychain entry "system-proxy"; a missing entry reads as an empty
   * string.
   */
  override var proxyPassword: String
    get() = keychain.fetchFromKeychain("system-proxy") ?: ""
    set(value) {
      keychain.writeToKeychain("system-proxy", value)
    }

  /**
   * Built during construction from the constructor parameters, so the load path runs before the
   * init block starts collecting.
   */
  override val settings = MutableStateFlow(loadSettingsOnStart())

  private val isFirstRun = fileSystem.exists(settingsFile)

  init {
    // Before the first run is recorded, changes stay in memory and are never written. A StateFlow
    // gives collectors its current value first, so the loaded settings are saved right away, in
    // normalized form.
    if (storage.storage.value.firstRunDate != null) {
      coroutineScope.launch {
        settings.collectLatest { saveSettings() }
      }
    }
  }

  fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher) {
    // A root path has no parent, so no watch root is added, but the watcher is still launched.
    settingsFile.parent?.let(fileSystemWatcher::addWatchRoot)
    coroutineScope.launch {
      fileSystemWatcher.watchSettingsChanges(this@SettingsManagerImpl)
    }
  }

  private fun loadSettingsOnStart(): SelfSettings {
    // A fresh install gets defaults without touching the disk.
    if (storage.storage.value.firstRunDate == null) {
      return SelfSettings()
    }

    return try {
      // A missing or zero-byte file is replaced with "{}" so the load that follows sees an empty
      // object and yields defaults instead of a parse error.
      if (!fileSystem.exists(settingsFile)) {
        Logger.warn("$settingsFile doesn't exist")
        settingsFile.parent?.let(fileSystem::createDirectories)
        fileSystem.write(settingsFile) { writeUtf8("{}") }
      } else if (fileSystem.metadataOrNull(settingsFile)?.size == 0L) {
        Logger.warn("$settingsFile is empty")
        fileSystem.write(settingsFile) { writeUtf8("{}") }
      }
      loadSettings()
    } catch (t: Throwable) {
      Logger.error(t, "Failed to load settings")
      SelfSettings()
    }
  }

  internal fun loadSettings(): SelfSettings {
    try {
      // The strict path decodes the whole document at once, so one bad field rejects everything
      // and the salvage below runs.
      return SelfSettings.parser.decodeFromString(SelfSettings.serializer(), fileSystem.read(settingsFile) { readUtf8() })
    } catch (t: Throwable) {
      Logger.error("Failed to deserialize settings: " + t.message)
    }

    // Keep a backup of the unreadable file and salvage whatever parts still parse
    fileSystem.copy(settingsFile, "${settingsFile}~".toPath())

    // Text that is not JSON at all becomes an empty object, which gives defaults for every
    // section.
    val settingsObject = try {
      SelfSettings.parser.parseToJsonElement(fileSystem.read(settingsFile) { readUtf8() })
    } catch (t: Throwable) {
      JsonObject(emptyMap())
    }

    return loadSettingsSafe(settingsObject)
  }

  private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
    // A root that is an array or a primitive gives full defaults.
    if (rawSettings !is JsonObject) return SelfSettings()

    // Each project is decoded on its own, so a broken project falls back to default
    // ProjectSettings while the rest keep their values. If any project value is not an object, the
    // map decode fails and all projects are dropped.
    val projects = loadSafe(
      rawSettings,
      MapSerializer(String.serializer(), JsonObject.serializer()),
      "projects"
    ).map {
      it.key to loadSafe(it.value, ProjectSettings.serializer())
    }.toMap().toMutableMap()

    val proxyType = rawSettings.safePrimitiveAt("proxy", "type") {
      try {
        // A missing node reaches here as JsonNull with null content, so missing, empty or unknown
        // types all become DISABLED.
        contentOrNull?.takeIf { s -> s.isNotEmpty() }?.let { s -> jsonx.decodeFromString(ProxyType.serializer(), s) }
          ?: ProxyType.DISABLED
      } catch (t: Throwable) {
        Logger.warn("Unknown Proxy type: ${t.message}")
        ProxyType.DISABLED
      }
    }

    val internal = loadSafe(rawSettings, InternalSettings.serializer(), "internal")
    // Defaults when absent or unreadable: autostart true, rollback history 2.
    val autostart = rawSettings.safePrimitiveAt("autostart") { booleanOrNull ?: true }
    val installLocation = rawSettings.safePrimitiveAt("install_location") { contentOrNull }
    val maxHistory = rawSettings.safePrimitiveAt("channel_rollback_max_history") { intOrNull ?: 2 }
    val ordering = loadSafe(rawSettings, OrderingSettings.serializer(), "ordering")

    val proxyUrl = rawSettings.safePrimitiveAt("proxy", "config_url") { contentOrNull.orEmpty() }
    val proxyHost = rawSettings.safePrimitiveAt("proxy", "host") { contentOrNull.orEmpty() }
    // Accepts 8080 or "8080" as 8080; "abc" gives 0.
    val proxyPort = rawSettings.safePrimitiveAt("proxy", "port") { intOrNull ?: contentOrNull?.toIntOrNull() ?: 0 }
    val proxyAuth = loadSafe(rawSettings, ProxyAuthSettings.serializer(), "proxy", "auth")
    val proxy = ProxySettings(proxyType, url = proxyUrl, host = proxyHost, port = proxyPort, auth = proxyAuth).also {
      // enabled is set only when the file holds an explicit boolean; otherwise ProxySettings keeps
      // its own value.
      rawSettings.safePrimitiveAt("proxy", "enabled") { booleanOrNull }?.let { enabled ->
        it.enabled = enabled
      }
    }
    val scripts = loadSafe(rawSettings, ShellScriptsSettings.serializer(), "shell_scripts")
    val stats = loadSafe(rawSettings, StatisticsSettings.serializer(), "statistics")
    val network = loadSafe(rawSettings, NetworkSettings.serializer(), "network")
    val ui = loadSafe(rawSettings, UISettings.serializer(), "ui")
    val tools = loadSafe(rawSettings, ToolsSettings.serializer(), "tools")
    val update = loadSafe(rawSettings, UpdateSettings.serializer(), "update")
    val jba = loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), "jetbrains_account")

    return SelfSettings(
      internal = internal,
      autostart = autostart,
      installLocation = installLocation,
      channelHistory = maxHistory,
      ordering = ordering,
      projects = projects,
      proxy = proxy,
      shellScripts = scripts,
      statistics = stats,
      network = network,
      ui = ui,
      tools = tools,
      update = update,
      jba = jba
    )
  }

  /**
   * Only an object node is decoded. A missing or non-object node, or a decode error, gives the
   * serializer's result for an empty object, which is the type's defaults.
   */
  private fun <T> loadSafe(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T {
    return try {
      getNodeSafe(obj, path)?.takeIf { jo ->  (jo as? JsonObject) !== null }
        ?.let { SelfSettings.parser.decodeFromJsonElement(serializer, it) }
        ?: SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
    } catch (e: Throwable) {
      Logger.debug("Failed to parse settings object at ${path.joinToString(".")}")
      SelfSettings.parser.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
    }
  }

  // Applies [block] to the primitive at [path], or to JsonNull when it is missing or not a primitive
  private inline fun <T> JsonObject.safePrimitiveAt(vararg path: String, block: JsonPrimitive.() -> T): T {
    val currentNode = getNodeSafe(this, path) ?: return JsonNull.block()
    // jsonPrimitive throws on objects and arrays; that and any throw from block fall back to
    // running block on JsonNull.
    return try {
      currentNode.jsonPrimitive.block()
    } catch (t: Throwable) {
      Logger.debug("Failed to parse settings node ${path.joinToString(".")}: ${t.message}")
      JsonNull.block()
    }
  }

  /**
   * Follows the keys through nested objects; a missing key gives null, and an empty path returns
   * obj itself.
   */
  private fun getNodeSafe(obj: JsonObject, nodes: Array<out String>): JsonElement? {
    var currentN: JsonElement? = obj
    for (nodeId in nodes) {
      val node = currentN
      if (node is JsonObject) {
        currentN = node[nodeId]
      } else return currentN
    }
    return currentN
  }

  /**
   * Encoded with diskWriter, a separate configuration from the parser used for reading.
   */
  fun serializeSettings(): String = SelfSettings.diskWriter.encodeToString(SelfSettings.serializer(), settings.value)

  internal fun saveSettings() {
    // The existing file's Windows attributes are reset before it is overwritten.
    if (OS.isWindows && fileSystem.exists(settingsFile)) {
      Win32Integration.setFileAttributesNormal(settingsFile.toFile())
    }

    // Replaces the whole file with the current settings value on every save.
    fileSystem.write(settingsFile) { writeUtf8(serializeSettings()) }
  }
}
