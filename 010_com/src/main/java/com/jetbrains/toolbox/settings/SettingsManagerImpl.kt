/*
 * Keeps the application's settings in a state flow backed by a JSON file, and keeps two secrets in
 * the keychain instead of that file. At construction the settings are loaded synchronously. On the
 * first run they are defaults; otherwise a missing or zero-length file is replaced by "{}" before
 * reading. When it is not the first run, a collector writes the file after each change to the
 * flow, including reloads caused by outside edits reported through the file watcher. A file that
 * fails strict decoding is copied to a "~" backup and salvaged section by section, with defaults
 * for anything unreadable.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.manager.Keychain
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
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
import okio.buffer
import org.tinylog.kotlin.Logger

class SettingsManagerImpl(
  val settingsFile: Path,
  private val storage: StorageManager,
  private val keychain: Keychain,
  private val fileSystem: FileSystem,
  private val coroutineScope: CoroutineScope,
) : SettingsManager {

  /**
   * Because encodeDefaults is false, the saved file holds only values that differ from their
   * defaults. Unknown keys, lenient syntax and trailing commas let older or hand-edited files
   * still decode.
   */
  private val json = Json {
    encodeDefaults = false
    ignoreUnknownKeys = true
    isLenient = true
    allowTrailingComma = true
    prettyPrint = true
  }

  /**
   * This initializer runs before the init block, so the flow already holds the loaded value when
   * the save collector starts.
   */
  private val _settings = MutableStateFlow(loadSettingsOnStart())

  override val settings: StateFlow<SelfSettings> = _settings.asStateFlow()

  init {
    // persist every settings change, except on the first run
    if (storage.storage.value.firstRunDate != null) {
      // A StateFlow hands a new collector its current value first, so the file is rewritten once
      // right after startup.
      coroutineScope.launch {
        settings.collectLatest {
          saveSettings()
        }
      }
    }
  }

  /**
   * Each call launches another collector. Only CHANGE events whose path equals settingsFile
   * exactly cause a reload. If the path has no parent, no root is added, but the collector still
   * runs.
   */
  fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher) {
    settingsFile.parent?.let { fileSystemWatcher.addWatchRoot(it) }
    coroutineScope.launch {
      fileSystemWatcher.events
        .filter { it.file == settingsFile && it.type == FileSystemWatcher.EventType.CHANGE }
        .collect {
          Logger.info("Settings file may have changed, reloading")
          // The reloaded value goes through the flow, so when it differs, the init collector saves
          // it back to the file.
          _settings.value = loadSettings()
        }
    }
  }

  /**
   * The update is an atomic compare-and-set retry, so transform may run more than once and should
   * have no side effects.
   */
  override fun updateSettings(transform: SelfSettings.() -> SelfSettings) = _settings.update { it.transform() }

  private fun loadSettingsOnStart(): SelfSettings {
    // firstRunDate is checked once here and once in init; a null value means this instance neither
    // reads nor writes the file.
    val settings = if (storage.storage.value.firstRunDate == null) {
      //on the first run start from defaults without touching the settings file
      SelfSettings()
    } else {
      try {
        if (!fileSystem.exists(settingsFile)) {
          Logger.info("$settingsFile doesn't exist -> creating a new one")
          settingsFile.parent?.let { fileSystem.createDirectories(it) }
          fileSystem.sink(settingsFile, mustCreate = false).buffer().use { it.writeUtf8("{}") }
        }else{
          val metadata = fileSystem.metadataOrNull(settingsFile)
          // A zero-length file would fail to parse, so it is reset to "{}". If metadata cannot be
          // read (null), the file is left as is.
          if(metadata?.size == 0L){
            Logger.warn("$settingsFile is empty")
            fileSystem.sink(settingsFile, mustCreate = false).buffer().use { it.writeUtf8("{}") }
          }
        }

        loadSettings()
      } catch (t: Throwable) {
        Logger.error(t, "Failed to load settings")
        SelfSettings()
      }

    }


    return settings
  }

  override fun getProxyPassword(): String {
    // A missing keychain entry is returned as an empty string, not null. The proxy password uses
    // the entry "system-proxy".
    return keychain.fetchFromKeychain("system-proxy").orEmpty();
  }

  override fun setProxyPassword(value: String) {
    keychain.writeToKeychain("system-proxy", value);
  }

  override fun getApiKeyHeaderValue(): String {
    return keychain.fetchFromKeychain("api-key-header-value").orEmpty();
  }

  override fun setApiKeyHeaderValue(value: String) {
    keychain.writeToKeychain("api-key-header-value", value);
  }

  /**
   * The strict decode is tried first; the salvage path below runs only if it throws.
   */
  private fun loadSettings(): SelfSettings = try {
    val settingsJson = fileSystem.read(settingsFile) { readUtf8() }
    json.decodeFromString<SelfSettings>(settingsJson)
  } catch (t: Throwable) {
    Logger.error("Failed to deserialize settings: ${t.message}")
    //settings file is not a valid settings, try to parse what we can
    //first back up the old file
    fileSystem.copy(settingsFile, "$settingsFile~".toPath())
    val parsedRawJson = try {
      json.parseToJsonElement(fileSystem.read(settingsFile) { readUtf8() })
    } catch (e: Throwable) {
      // Text that is not even valid JSON gives an empty object, and every field then gets its
      // fallback.
      JsonObject(emptyMap())
    }

    loadSettingsSafe(parsedRawJson)
  }

  private fun loadSettingsSafe(rawSettings: JsonElement): SelfSettings {
    if (rawSettings !is JsonObject) return SelfSettings()

    // Each project is decoded on its own, so one broken project becomes a default ProjectSettings
    // without dropping the others.
    val projects = loadSafe(rawSettings, MapSerializer(String.serializer(), JsonObject.serializer()), "projects").mapValues { entry ->
      loadSafe(entry.value, ProjectSettings.serializer())
    }.toMutableMap()

    val proxy = ProxySettings(
      readSafe(rawSettings, "proxy", "type") {
        try {
          // A missing or blank type, or one that does not decode, becomes DISABLED.
          if (it.contentOrNull.isNullOrEmpty()) {
            ProxyType.DISABLED
          } else {
            jsonx.decodeFromString<ProxyType>(it.content)
          }
        } catch (t: Throwable) {
          Logger.warn("Unknown Proxy type: ${t.message}")
          ProxyType.DISABLED
        }
      },
      configurationUrl = readSafe(rawSettings, "proxy", "config_url") { it.contentOrNull ?: "" },
      host = readSafe(rawSettings, "proxy", "host") { it.contentOrNull ?: "" },
      port = readSafe(rawSettings, "proxy", "port") { it.intOrNull ?: it.contentOrNull?.toIntOrNull() ?: 0 },
      auth = loadSafe(rawSettings, ProxyAuthSettings.serializer(), "proxy", "auth")
    ).let { parsed ->
      readSafe(rawSettings, "proxy", "enabled") { it.booleanOrNull }?.let { enabled -> parsed.copy(enabled = enabled) } ?: parsed
    }

    return SelfSettings(
      internal = loadSafe(rawSettings, InternalSettings.serializer(), "internal"),
      autostart = readSafe(rawSettings, "autostart") { it.booleanOrNull ?: true },
      startMenuShortcut = readSafe(rawSettings, "start_menu_shortcut") { it.booleanOrNull ?: true },
      install_location = readSafe(rawSettings, "install_location") { it.contentOrNull },
      channelHistory = readSafe(rawSettings, "channel_rollback_max_history") { it.intOrNull ?: 2 },
      ordering = loadSafe(rawSettings, OrderingSettings.serializer(), "ordering"),
      projects = projects,
      proxy = proxy,
      shellScripts = loadSafe(rawSettings, ShellScriptsSettings.serializer(), "shell_scripts"),
      statistics = loadSafe(rawSettings, StatisticsSettings.serializer(), "statistics"),
      network = loadSafe(rawSettings, NetworkSettings.serializer(), "network"),
      ui = loadSafe(rawSettings, UISettings.serializer(), "ui"),
      tools = loadSafe(rawSettings, ToolsSettings.serializer(), "tools"),
      update = loadSafe(rawSettings, UpdateSettings.serializer(), "update"),
      jba = loadSafe(rawSettings, JetBrainsAccountSettings.serializer(), "jetbrains_account"),
    )
  }

  // reads the primitive at the given path; a missing or broken node is read as JsonNull
  private inline fun <reified T> readSafe(root: JsonObject, vararg path: String, read: (JsonPrimitive) -> T): T {
    // If the read lambda itself throws, it is called again with JsonNull. A node that is an object
    // or array fails in jsonPrimitive and is read as JsonNull as well.
    val node = getNodeSafe(root, path) ?: return read(JsonNull)

    return try {
      read(node.jsonPrimitive)
    } catch (t: Throwable) {
      Logger.debug("Failed to parse settings node ${path.joinToString(".")}: ${t.message}")
      read(JsonNull)
    }
  }

  /**
   * A section whose fields fail to decode falls back entirely to decoding an empty object. It is
   * not merged with the valid fields.
   */
  private fun <T> loadSafe(obj: JsonObject, serializer: KSerializer<T>, vararg path: String): T = try {
    val jsonObject = getNodeSafe(obj, path)
    if (jsonObject is JsonObject) {
      json.decodeFromJsonElement(serializer, jsonObject)
    } else {
      json.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
    }
  } catch (t: Throwable) {
    Logger.debug("Failed to parse settings object at ${path.joinToString(".")}")
    json.decodeFromJsonElement(serializer, JsonObject(emptyMap()))
  }

  private fun getNodeSafe(root: JsonObject, nodes: Array<out String>): JsonElement? {
    var currentNode: JsonElement? = root

    for (node in nodes) {
      // The walk stops at the first node that is not an object and returns that node. With
      // "proxy": 5, the path proxy.type yields 5, which readSafe then reads as the type and turns
      // into DISABLED.
      if (currentNode !is JsonObject) return currentNode
      currentNode = currentNode[node]
    }

    return currentNode
  }

  /**
   * This serializes the flow's current value with the same Json settings that were used for
   * loading.
   */
  fun serializeSettings(): String = json.encodeToString(SelfSettings.serializer(), settings.value)

  private fun saveSettings() {
    // On Windows, the attributes of an existing file are reset through Win32Integration before the
    // file is overwritten.
    if (OS.isWindows() && fileSystem.exists(settingsFile)) {
      Win32Integration.setFileAttributesNormal(settingsFile.toFile())
    }
    fileSystem.write(settingsFile, mustCreate = false) {
      writeUtf8(serializeSettings())
    }
  }
}
