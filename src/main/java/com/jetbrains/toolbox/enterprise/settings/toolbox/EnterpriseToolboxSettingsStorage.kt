/*
 * Persists enterprise Toolbox settings as pretty-printed JSON in one file on an okio FileSystem.
 * Reads, writes and deletes all run under one coroutine Mutex, so they never interleave. A read
 * returns null when the file is absent or cannot be parsed, while failed writes and deletes are
 * logged rather than thrown.
 */
package com.jetbrains.toolbox.enterprise.settings.toolbox

import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import org.tinylog.kotlin.Logger

class EnterpriseToolboxSettingsStorage(private val fileSystem: FileSystem, private val path: Path) {
  private val json = Json {
    // Fields equal to their defaults are still written, so the file lists every setting
    // explicitly.
    encodeDefaults = true
    prettyPrint = true
  }

  private val lock = Mutex()

  suspend fun getSettings(): EnterpriseToolboxSettings? = lock.withLock {
    if (fileSystem.exists(path))
      try {
        fileSystem.read(path) {
          json.decodeFromBufferedSource<EnterpriseToolboxSettings>(this)
        }
      } catch (e: CancellationException) {
        // cancellation is passed on, any other read or parse failure yields no settings
        throw e
      } catch (e: Throwable) {
        null
      }
    else
      null
  }

  suspend fun saveSettings(settings: EnterpriseToolboxSettings): Unit = lock.withLock {
    runCatching {
      // Parent directories are created first so the write also succeeds when the directory does
      // not exist yet; a path without a parent throws here, and runCatching logs it.
      path.parent!!.apply {
        fileSystem.createDirectories(this)
      }
      fileSystem.write(path) {
        json.encodeToBufferedSink(settings, this)
      }
    }.onFailure {
      Logger.error(it, "Unable to save TBE settings for Toolbox")
    }
  }

  suspend fun removeSettings(): Unit = lock.withLock {
    runCatching {
      if (fileSystem.exists(path)) {
        fileSystem.delete(path)
      }
    }.onFailure {
      Logger.error(it, "Unable to remove TBE settings for Toolbox")
    }
  }
}
