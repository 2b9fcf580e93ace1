/*
 * Holds the current settings in a state flow seeded at construction: from the settings file, or
 * from defaults with a system-matched UI language on a fresh install or a failed read. When a
 * first-run date exists, a collector saves the latest value. Watching the file replaces the value
 * with a fresh read, and updateSettings transforms it atomically. Two credentials go through the
 * keychain instead.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.Keychain
import com.jetbrains.toolbox.common.io.FileSystemWatcher
import com.jetbrains.toolbox.i18n.UILanguage
import com.jetbrains.toolbox.prop
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import java.util.Locale

class SettingsManagerImpl(
  private val settingsStorage: SettingsStorage,
  private val storage: StorageManager,
  private val keychain: Keychain,
  private val coroutineScope: CoroutineScope,
) : SettingsManager {
  /**
   * Must stay above the init block, since initializers and init run in declaration order and the
   * collector reads this flow.
   */
  private val _settings: MutableStateFlow<SelfSettings> = MutableStateFlow(loadSettingsOnStart())
  override val settings: StateFlow<SelfSettings> = _settings.asStateFlow()

  init {
    // Persist every settings change, unless this is a fresh installation
    if (storage.storage.value.firstRunDate != null) {
      coroutineScope.launch {
        // The first collected value is the loaded one, so it is saved right away; a newer value
        // cancels an unfinished save.
        settings.collectLatest {
          settingsStorage.saveSettings(it)
        }
      }
    }
  }

  override var proxyPassword by keychain.prop("system-proxy")
  override var apiKeyHeaderValue by keychain.prop("api-key-header-value")

  fun watchSettingsFileForChanges(fileSystemWatcher: FileSystemWatcher) {
    coroutineScope.launch {
      settingsStorage.watchSettingsFileForChanges(fileSystemWatcher) {
        // A value read from disk that differs from the current one is also picked up by the save
        // collector when that is running.
        _settings.value = settingsStorage.readSettings()
      }
    }
  }

  /**
   * update retries on concurrent change, so the transform may run more than once and should be
   * side-effect free.
   */
  override fun updateSettings(transform: (SelfSettings) -> SelfSettings) = _settings.update(transform)

  private fun loadSettingsOnStart(): SelfSettings {
    // Determine a suitable UI language
    val systemLocale = Locale.getDefault()
    // Only the language part is compared, so a de_AT locale picks the entry whose language is
    // "de".
    val systemLanguage = UILanguage.entries.find {
      it.locale.language == systemLocale.language
    } ?: UILanguage.EN

    if (storage.storage.value.firstRunDate == null) {
      // Don't read the settings file if the installation is fresh.
      return SelfSettings(ui = UISettings(language = systemLanguage))
    } else {
      return try {
        // Some catastrophic errors might occur
        settingsStorage.readSettings(true)
      } catch (t: Throwable) {
        Logger.error(t, "Failed to load settings")
        SelfSettings(ui = UISettings(language = systemLanguage))
      }
    }
  }
}
