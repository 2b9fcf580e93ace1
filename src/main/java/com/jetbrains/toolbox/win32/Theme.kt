/*
 * Reports whether Windows apps are set to a dark theme, either once by reading a current-user
 * registry value or continuously as a flow built from a watcher on that same value. Both paths
 * share one conversion: 0 means dark, 1 means light, and anything else, including a missing value,
 * falls back to light and is logged.
 */
package com.jetbrains.toolbox.win32

import com.jetbrains.app.os.win.Win32RegistryHelper
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.interop.hkey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.tinylog.kotlin.Logger

private const val REGISTRY_PATH = "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize"
private const val REGISTRY_VALUE = "AppsUseLightTheme"

/**
 * Created once; collectors receive a dark flag for each value the registry watcher flow emits.
 */
val windowsThemeFlow = run {
  val win32RegistryValueFlow: Flow<Int?> = Win32RegistryHelper.watchRegIntValueAsFlow(Win32Registry.Hive.HKCU.hkey, REGISTRY_PATH, REGISTRY_VALUE)
  win32RegistryValueFlow.map { it.isDark() }
}

/**
 * Reads the registry on every access rather than caching the result.
 */
val windowsThemeIsDark: Boolean
  get() {
    val intValue = Win32RegistryHelper.readRegIntValue(Win32Registry.Hive.HKCU.hkey, REGISTRY_PATH, REGISTRY_VALUE)
    return intValue.isDark()
  }

internal fun Int?.isDark(): Boolean = when (this) {
  0 -> true
  1 -> false
  else -> {
    // A missing value is logged only at debug level, while any other unexpected number is logged
    // as a warning.
    if (this == null) {
      Logger.debug { "Windows theme registry value not found, defaulting to light theme" }
    } else {
      Logger.warn { "Unexpected Windows theme registry value: ${this}, defaulting to light theme" }
    }
    false
  }
}
