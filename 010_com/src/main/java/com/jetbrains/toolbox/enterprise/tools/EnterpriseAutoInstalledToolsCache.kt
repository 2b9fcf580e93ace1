/*
 * Stores a list of auto-installed tool records as pretty-printed JSON in one file, with read,
 * overwrite and delete operations. One coroutine mutex guards all three, so calls through the same
 * instance never interleave. A read returns an empty list when the file is missing or can't be
 * decoded, while write and delete log their failures and return normally.
 */
package com.jetbrains.toolbox.enterprise.tools

import com.jetbrains.toolbox.enterprise.rest.AutoInstalledToolV2
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger
import java.util.concurrent.CancellationException

class EnterpriseAutoInstalledToolsCache(
  private val fileSystem: FileSystem,
  private val path: Path
) {

  /**
   * encodeDefaults also writes properties that still hold their default values.
   */
  private val json = Json { encodeDefaults = true; prettyPrint = true }
  private val lock = Mutex()

  suspend fun getAutoInstalledTools(): List<AutoInstalledToolV2> {
    return lock.withLock {
      if (fileSystem.exists(path)) {
        try {
          fileSystem.source(path)
            .buffer()
            .use {
              json.decodeFromBufferedSource(ListSerializer(AutoInstalledToolV2.serializer()), it)
            }
        } catch (c: CancellationException) {
          // Rethrown so coroutine cancellation isn't swallowed and turned into an empty list.
          throw c
        } catch (t: Throwable) {
          // An unreadable cache is treated as empty
          emptyList()
        }
      } else {
        emptyList()
      }
    }
  }

  suspend fun writeAutoInstalledTools(tools: List<AutoInstalledToolV2>) {
    lock.withLock {
      try {
        // A path with no parent throws here, and the handler below logs it.
        fileSystem.createDirectories(path.parent!!)
        // The sink replaces any existing contents rather than appending.
        fileSystem.sink(path)
          .buffer()
          .use {
            json.encodeToBufferedSink(
              ListSerializer(AutoInstalledToolV2.serializer()),
              tools,
              it
            )
          }
      } catch (e: Throwable) {
        Logger.error(e, "Unable to save the auto installed tools: $tools")
      }
    }
  }

  suspend fun removeAutoInstalledTools() {
    lock.withLock {
      try {
        if (fileSystem.exists(path)) {
          fileSystem.delete(path)
        }
      } catch (e: Throwable) {
        Logger.error(e, "Unable to remove the auto installed tools ids")
      }
    }
  }
}
