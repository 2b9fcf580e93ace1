/*
 * Builds LocalTerminalSettingsViewModel for Linux with a catalog that finds one terminal, backed
 * by a real SettingsManagerImpl over files in a temporary directory. It waits for the first
 * non-null state, which targets Automatic. It then selects the terminal and waits both for the
 * state to show it as available and for the settings file to store its id. The shared scope is
 * cancelled in finally.
 */
package com.jetbrains.toolbox.viewmodel.settings.local

import com.jetbrains.app.keychain.LookupResult
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.interop.TerminalApplication
import com.jetbrains.toolbox.interop.TerminalCatalog
import com.jetbrains.toolbox.interop.TerminalDiscoveryResult
import com.jetbrains.toolbox.interop.TerminalId
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.SettingsStorage
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class LocalTerminalSettingsViewModelTest {
  private val directory = Files.createTempDirectory("toolbox-terminal-settings")

  /**
   * Keeps secrets in a map keyed by service and key; a miss answers NotFound.
   */
  private class MemoryKeychain : Keychain {
    private val secrets = mutableMapOf<String, String>()
    override val backend = "memory"
    override suspend fun writeToKeychain(key: String, secret: String, service: String) {
      secrets["$service/$key"] = secret
    }
    override suspend fun fetchFromKeychain(key: String, service: String): LookupResult<String> =
      secrets["$service/$key"]?.let { LookupResult.Found(it) } ?: LookupResult.NotFound("not found")
  }

  @Test
  fun `a terminal chosen on the settings screen is saved to the settings file`() = runBlocking {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    try {
      val storageManager = StorageManagerImpl(directory.resolve(".storage.json").toOkioPath(), false, true, FileSystem.SYSTEM, scope)
      val settingsStorage = SettingsStorage(directory.resolve(".settings.json").toOkioPath(), FileSystem.SYSTEM)
      val settingsManager = SettingsManagerImpl(settingsStorage, storageManager, MemoryKeychain(), scope)
      // The settings file is checked below for this same id string.
      val kitty = TerminalId("linux:kitty")
      // discover answers every call with the same one-entry list.
      val catalog = object : TerminalCatalog {
        override suspend fun discover() = TerminalDiscoveryResult.Found(listOf(TerminalApplication(kitty, "Kitty")))
      }
      val model: SettingsViewModel.Terminal = LocalTerminalSettingsViewModel(catalog, settingsManager, scope, Os.Linux)
      // filterNotNull skips the null states before loading. With nothing saved yet, the first
      // loaded target is Automatic.
      assertEquals(TerminalLaunchTarget.Automatic, withTimeout(10.seconds) { model.state.filterNotNull().first() }.target)

      model.onTargetChange(TerminalLaunchTarget.Selected(kitty))

      // Waits for the state carrying the selection. The chosen terminal is in the discovered list,
      // so it is not flagged unavailable.
      val shown = withTimeout(10.seconds) { model.state.filterNotNull().first { it.target == TerminalLaunchTarget.Selected(kitty) } }
      assertFalse(shown.selectedUnavailable)
      // The settings file is re-read every 20 ms for up to 10 s until it names the chosen
      // terminal.
      withTimeout(10.seconds) {
        while (settingsStorage.readSettings().terminal.selectedApplicationId != "linux:kitty") delay(20)
      }
    } finally {
      scope.cancel()
    }
  }
}
