/*
 * Exercises SettingsStorage on a temporary .settings.json, both on its own and through
 * SettingsManagerImpl. A change made through one manager is polled for on disk, then that
 * manager's scope is cancelled, and a second manager must start with the same settings. On its
 * own, the storage must create an empty file on a first read and fall back section by section when
 * a value cannot be read.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.Keychain
import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class SettingsStorageTest {
  private val directory = Files.createTempDirectory("toolbox-settings")
  private val settingsFile = directory.resolve(".settings.json")
  private val storage = SettingsStorage(settingsFile.toOkioPath(), FileSystem.SYSTEM)

  // Not the first run: the settings manager reads the file at start and saves every change.
  private val storageManager = object : StorageManager {
    override val storage = MutableStateFlow(Storage(firstRunDate = "2024-01-01"))
  }
  private val keychain = object : Keychain {
    // Keychain writes are dropped, so no secret is stored by these cases.
    override suspend fun writeToKeychain(key: String, secret: String, service: String) = Unit
    override val backend: String get() = "none"
  }

  @Test
  fun `settings saved after a change read back the same at the next start`() = runBlocking {
    val changed = SelfSettings(
      autostart = false,
      ui = UISettings(theme = Theme.Dark, backgroundEffects = BackgroundEffects.AlwaysOff),
      proxy = ProxySettings(type = ProxyType.HTTP, host = "proxy.internal", port = 3128),
    )
    val scope = CoroutineScope(Dispatchers.Default)
    val manager = SettingsManagerImpl(storage, storageManager, keychain, scope)

    manager.updateSettings { changed }
    withTimeout(10_000) {
      // Polls the file through readSettings until it equals the change, for at most ten seconds.
      while (storage.readSettings() != changed) delay(10)
    }
    // Cancels the first manager's work and waits for it to end, so the second manager reads the
    // file only after the first has stopped.
    scope.coroutineContext.job.cancelAndJoin()

    val nextStart = CoroutineScope(Dispatchers.Default)
    assertEquals(changed, SettingsManagerImpl(storage, storageManager, keychain, nextStart).settings.value)
    nextStart.cancel()
    // Values equal to their defaults are not written.
    assertFalse(settingsFile.readText().contains("channel_rollback_max_history"))
  }

  @Test
  fun `the first start creates an empty settings file and uses the defaults`() {
    // readSettings(true) on a missing file returns the defaults and leaves an empty JSON object on
    // disk.
    assertEquals(SelfSettings(), storage.readSettings(true))
    assertEquals("{}", settingsFile.readText())
  }

  @Test
  fun `an unreadable section falls back to its defaults and the file is backed up`() {
    // autostart is valid but the ui theme is a number. Only the ui section is reset, and the
    // original file is kept beside it with a tilde suffix.
    settingsFile.writeText("""{ "autostart": false, "ui": { "theme": 42 } }""")

    val settings = storage.readSettings(true)

    assertFalse(settings.autostart)
    assertEquals(UISettings(), settings.ui)
    assertTrue(directory.resolve(".settings.json~").exists())
  }
}
