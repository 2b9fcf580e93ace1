package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.flow.filter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import org.tinylog.kotlin.Logger

/**
 * Reads and writes the settings file (JSON). Values equal to their defaults are left out of the
 * written file, so a removed or unchanged setting reads back as its default. A file that does not
 * decode as a whole is salvaged: every top-level section that decodes on its own is kept, the
 * others fall back to their defaults.
 */
class SettingsStorage(
  private val filePath: Path,
  private val filesystem: FileSystem,
) {
  private val json = Json {
    encodeDefaults = false
    ignoreUnknownKeys = true
    isLenient = true
    allowTrailingComma = true
    prettyPrint = true
  }

  /**
   * Reads the settings. With [repairFile] a missing or empty file is created as `{}` and a file
   * that does not decode is first copied to `<file>~`; without it the file is only read, quietly (the
   * entry reads it before the log is set up), and a missing file gives the defaults.
   */
  fun readSettings(repairFile: Boolean = false): SelfSettings {
    if (!filesystem.exists(filePath)) {
      if (repairFile) Logger.warn("$filePath doesn't exist")
      if (repairFile) {
        filePath.parent?.let(filesystem::createDirectories)
        filesystem.write(filePath) { writeUtf8("{}") }
      }
      return SelfSettings()
    }
    if (filesystem.metadataOrNull(filePath)?.size == 0L) {
      if (repairFile) Logger.warn("$filePath is empty")
      if (repairFile) filesystem.write(filePath) { writeUtf8("{}") }
      return SelfSettings()
    }

    val text = filesystem.read(filePath) { readUtf8() }
    try {
      return json.decodeFromString(SelfSettings.serializer(), text)
    } catch (t: Throwable) {
      if (repairFile) Logger.warn("Failed to deserialize settings: ${t.message}")
    }

    if (repairFile) filesystem.copy(filePath, "$filePath~".toPath())
    val raw = try {
      json.parseToJsonElement(text) as? JsonObject
    } catch (t: Throwable) {
      null
    } ?: return SelfSettings()

    // Keep the sections that decode by themselves.
    val readable = raw.filter { (key, value) ->
      runCatching { json.decodeFromJsonElement(SelfSettings.serializer(), JsonObject(mapOf(key to value))) }.isSuccess
    }
    return json.decodeFromJsonElement(SelfSettings.serializer(), JsonObject(readable))
  }

  fun serializeSettings(settings: SelfSettings): String = json.encodeToString(SelfSettings.serializer(), settings)

  fun saveSettings(settings: SelfSettings) {
    filePath.parent?.let(filesystem::createDirectories)
    // Written beside the file and moved over it, so the watcher's reload never reads a half-written file.
    val written = "$filePath.tmp".toPath()
    filesystem.write(written) { writeUtf8(serializeSettings(settings)) }
    filesystem.atomicMove(written, filePath)
  }

  /** Calls [onChange] each time the settings file changes on disk; returns only when cancelled. */
  suspend fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher, onChange: suspend () -> Unit) {
    filePath.parent?.let(fileSystemWatcher::addWatchRoot)
    fileSystemWatcher.events
      .filter { it.file == filePath && it.type == FileSystemWatcher.EventType.CHANGE }
      .collect {
        Logger.info("Settings file may have changed, reloading")
        onChange()
      }
  }
}
