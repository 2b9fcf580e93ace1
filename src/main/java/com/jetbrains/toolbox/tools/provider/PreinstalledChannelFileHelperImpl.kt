package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.PreinstalledChannel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

/**
 * Reads the preinstalled channels from the JSON files in [preinstalledChannelDirectory]: the file
 * name (without ".json") is the channel id. A file that cannot be read is logged and skipped.
 */
class PreinstalledChannelFileHelperImpl(
  private val preinstalledChannelDirectory: Path,
  private val fileSystem: FileSystem,
) : PreinstalledChannelFileHelper {
  private val parser = Json {
    ignoreUnknownKeys = true
    isLenient = true
  }

  override fun getAll(): Map<ChannelId, PreinstalledChannel> {
    val files = try {
      fileSystem.listOrNull(preinstalledChannelDirectory).orEmpty()
    } catch (e: Exception) {
      Logger.warn(e, "Cannot list the preinstalled channels in $preinstalledChannelDirectory")
      emptyList()
    }
    return files
      .filter { it.name.endsWith(".json") }
      .mapNotNull { file ->
        try {
          val channel = fileSystem.source(file).buffer().use {
            parser.decodeFromBufferedSource(PreinstalledChannel.serializer(), it)
          }
          ChannelId(file.name.removeSuffix(".json")) to channel
        } catch (e: Exception) {
          Logger.warn(e, "Cannot read the preinstalled channel $file")
          null
        }
      }
      .toMap()
  }
}
