/*
 * Keeps a Compose state flag telling whether the dark theme is active, derived from the user's
 * theme setting and the system's dark mode. It is computed once during construction, again for
 * each settings value collected in a coroutine launched on the settings manager, and again
 * whenever the native callback reports a system change.
 */
package com.jetbrains.toolbox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.interop.ThemeCallback
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.navigation.Screen

class ThemeManagerImpl(private val settingsManager: SettingsManager) : ThemeManager {
  private val darkThemeState: MutableState<Boolean>
  /**
   * Last system dark-mode value from nativeThemeCallback; only read for Auto, and false until the
   * first report.
   */
  private var systemIsDark = false

  override val nativeThemeCallback: ThemeCallback

  init {
    val strings = sharedStrings
    darkThemeState = mutableStateOf(false)
    evaluateTheme(settingsManager.settings.value.ui.theme)
    settingsManager.launch {
      settingsManager.settings.collect {
        evaluateTheme(it.ui.theme)
        // Creates the shared table once the screen table is still missing
        if (Screen.screenSlots == null) {
          sharedStrings = arrayOfNulls(3)
        }
      }
    }
    nativeThemeCallback = ThemeCallback {
      systemIsDark = it
      evaluateTheme(settingsManager.settings.value.ui.theme)
    }
    // Creates the screen table when the shared table existed before construction
    if (strings != null) {
      Screen.screenSlots = arrayOfNulls(3)
    }
  }

  override val isDarkTheme: Boolean
    get() = darkThemeState.value

  private fun setDarkTheme(value: Boolean) {
    darkThemeState.value = value
  }

  /**
   * Example: Auto with systemIsDark true yields true, which recomposes readers of isDarkTheme.
   */
  fun evaluateTheme(userSelectedTheme: Theme) {
    val dark = when (userSelectedTheme) {
      Theme.Light -> false
      Theme.Dark -> true
      Theme.Auto -> systemIsDark
    }
    setDarkTheme(dark)
  }

  companion object {
    @JvmStatic
    var sharedStrings: Array<String?>? = null
  }
}
