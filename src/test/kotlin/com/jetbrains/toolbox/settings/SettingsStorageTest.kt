package com.jetbrains.toolbox.settings

import java.nio.file.Files
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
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

  @Test
  fun `settings saved after a change read back the same at the next start`() {
    val changed = SelfSettings(
      autostart = false,
      ui = UISettings(theme = Theme.Dark, backgroundEffects = BackgroundEffects.AlwaysOff),
      proxy = ProxySettings(type = ProxyType.HTTP, host = "proxy.internal", port = 3128),
    )

    storage.saveSettings(changed)

    assertEquals(changed, storage.readSettings(true))
    // Values equal to their defaults are not written.
    assertFalse(settingsFile.readText().contains("channel_rollback_max_history"))
  }

  @Test
  fun `the first start creates an empty settings file and uses the defaults`() {
    assertEquals(SelfSettings(), storage.readSettings(true))
    assertEquals("{}", settingsFile.readText())
  }

  @Test
  fun `an unreadable section falls back to its defaults and the file is backed up`() {
    settingsFile.writeText("""{ "autostart": false, "ui": { "theme": 42 } }""")

    val settings = storage.readSettings(true)

    assertFalse(settings.autostart)
    assertEquals(UISettings(), settings.ui)
    assertTrue(directory.resolve(".settings.json~").exists())
  }
}
