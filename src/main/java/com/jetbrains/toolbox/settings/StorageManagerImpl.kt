package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.datetime.toISOString
import com.jetbrains.toolbox.common.jsonx
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.IOException
import okio.Path
import org.tinylog.kotlin.Logger

/**
 * Keeps the program's own state (.storage.json): read once at construction, and written back on
 * every change, except in an install run, which never writes the file.
 */
class StorageManagerImpl(
  private val storageFile: Path,
  isInstall: Boolean,
  suppressOnboarding: Boolean,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope,
) : StorageManager {

  private val parser = Json(from = jsonx) {
    encodeDefaults = true
    prettyPrint = false
  }

  override val storage: MutableStateFlow<Storage> = MutableStateFlow(loadStorage(isInstall, suppressOnboarding))

  init {
    if (!isInstall) {
      // The current value comes first, so the loaded state is saved at once.
      coroutineScope.launch {
        storage.collect { saveStorage(it) }
      }
      // A file that decoded without firstRunDate gets the data folder's modification time.
      if (storage.value.firstRunDate == null) {
        storage.update { it.copy(firstRunDate = dataFolderTime().toISOString()) }
      }
    }
  }

  private fun loadStorage(isInstall: Boolean, suppressOnboarding: Boolean): Storage {
    return try {
      val text = fileSystem.read(storageFile) { readUtf8() }
      // An empty file counts as an unreadable one: a fresh start.
      if (text.isEmpty()) throw IOException("empty storage file")
      parser.decodeFromString(Storage.serializer(), text)
    } catch (t: Throwable) {
      // A missing or unreadable file is a fresh start ("now"); content that fails to decode
      // falls back to the data folder's modification time. Install runs leave it unset.
      Storage(
        firstRunDate = if (isInstall) null else when (t) {
          is IOException -> Clock.System.now().toISOString()
          else -> dataFolderTime().toISOString()
        },
        onboarding = if (suppressOnboarding) Onboarding.finished else Onboarding.empty,
      )
    }
  }

  private fun dataFolderTime(): Instant =
    storageFile.parent?.let { fileSystem.metadataOrNull(it)?.lastModifiedAtMillis }
      ?.let { Instant.fromEpochMilliseconds(it) } ?: Clock.System.now()

  private fun saveStorage(value: Storage) {
    try {
      storageFile.parent?.let { fileSystem.createDirectories(it) }
      fileSystem.write(storageFile) { writeUtf8(parser.encodeToString(Storage.serializer(), value)) }
    } catch (e: IOException) {
      // Logged only, so the collector lives on and the next change is written again.
      Logger.error(e, "Couldn't write $storageFile")
    }
  }
}
