/*
 * Checks that ApplicationStateManagerImpl writes a changed navigation stack to its JSON file, and
 * that a new manager on the same file starts with that stack. Each run has its own IO scope,
 * cancelled before the next run is made.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.i18n.dto.LocalizableStringDto
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class ApplicationStateManagerTest {
  private val stateFile = Files.createTempDirectory("toolbox-app-state").resolve(".appState.json")

  @Test
  fun `navigation kept in the application state is read back at the next start`() = runBlocking {
    val screen = ApplicationState.Screen("tools/installed", LocalizableStringDto.KeepAsIs("Installed"))
    val firstRun = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val manager = ApplicationStateManagerImpl(stateFile.toOkioPath(), FileSystem.SYSTEM, firstRun)
    manager.updateState { copy(navigationStacks = mapOf("main" to listOf(screen))) }
    withTimeout(10_000) {
      // updateState is not awaited to a write here, so the file is polled every 20 ms until it
      // holds the screen's route, for at most ten seconds.
      while (!stateFile.exists() || !Files.readString(stateFile).contains("tools/installed")) delay(20)
    }
    firstRun.cancel()

    val secondRun = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    try {
      // The state is read at once with no waiting, so the constructor must already have loaded the
      // file.
      val reloaded = ApplicationStateManagerImpl(stateFile.toOkioPath(), FileSystem.SYSTEM, secondRun)
      assertEquals(mapOf("main" to listOf(screen)), reloaded.state.value.navigationStacks)
    } finally {
      secondRun.cancel()
    }
  }

}
