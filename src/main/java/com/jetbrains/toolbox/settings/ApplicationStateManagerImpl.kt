/*
 * Keeps application state in a state flow that is seeded from a JSON file at construction and
 * written back to that file on each collected emission. Loading reads the file once and then
 * deletes it, so a missing or undecodable file yields a default state. Callers change state
 * through updateState, and the collector launched in init rewrites the whole file after each
 * change.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.okio.decodeFromBufferedSource
import kotlinx.serialization.json.okio.encodeToBufferedSink
import okio.FileSystem
import okio.Path
import okio.buffer
import org.tinylog.kotlin.Logger

class ApplicationStateManagerImpl(
  private val stateFile: Path,
  private val fileSystem: FileSystem,
  coroutineScope: CoroutineScope,
) : ApplicationStateManager {
  /**
   * Lenient parsing that ignores unknown keys lets files with extra or loosely formatted fields
   * still load, and encodeDefaults writes every field.
   */
  private val json = Json {
    encodeDefaults = true
    ignoreUnknownKeys = true
    isLenient = true
    prettyPrint = true
  }

  /**
   * Must stay below json, because loadState runs during construction and reads it.
   */
  private val currentState: MutableStateFlow<ApplicationState> =
    MutableStateFlow(loadState() ?: ApplicationState())

  override val state: MutableStateFlow<ApplicationState> = currentState

  /**
   * The collector first receives the current value, so the file that loadState deleted is written
   * again soon after start.
   */
  init {
    // persist every state change
    coroutineScope.launch { currentState.collect { saveState() } }
  }

  override fun updateState(transform: ApplicationState.() -> ApplicationState) {
    currentState.update { state -> state.transform() }
  }

  private fun loadState(): ApplicationState? {
    if (!fileSystem.exists(stateFile)) return null

    return try {
      fileSystem.source(stateFile).buffer().use { source ->
        json.decodeFromBufferedSource<ApplicationState?>(source)
      }
    } catch (t: Throwable) {
      Logger.error(t, "Failed to deserialize application state")
      return null
    } finally {
      // if the application crashes before the state file is saved, we lose the state
      deleteStateFile()
    }
  }

  private fun deleteStateFile() {
    try {
      // Cancellation is rethrown; any other delete failure is ignored and leaves the file in
      // place.
      fileSystem.delete(stateFile)
    } catch (c: CancellationException) {
      throw c
    } catch (_: Throwable) {
    }
  }

  internal fun saveState() {
    if (Os.isWindows && fileSystem.exists(stateFile)) {
      // make it writable
      Win32Integration.setFileAttributesNormal(stateFile.toFile())
    }

    stateFile.parent?.let { fileSystem.createDirectories(it) }
    fileSystem.sink(stateFile).buffer().use { sink ->
      json.encodeToBufferedSink<ApplicationState>(
        ApplicationState.serializer(),
        currentState.value,
        sink
      )
    }
  }
}
