package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.linux.linuxThemeFlow
import com.jetbrains.toolbox.linux.linuxThemeIsDark
import com.jetbrains.toolbox.macos.macosThemeFlow
import com.jetbrains.toolbox.macos.macosThemeIsDark
import com.jetbrains.toolbox.win32.windowsThemeFlow
import com.jetbrains.toolbox.win32.windowsThemeIsDark
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus
import org.tinylog.kotlin.Logger

@ApiStatus.Internal
object SystemTheme {
  /**
   * The flow is chosen once, when the object is first used, from the running OS type.
   */
  private val darkFlow: Flow<Boolean?> =
    when (OS.type) {
      OS.Type.Windows -> windowsThemeFlow
      OS.Type.Mac -> macosThemeFlow
      OS.Type.Linux -> linuxThemeFlow
    }

  /**
   * Support is probed once by reading the current value. Any throwable counts as unsupported and
   * is logged, and the result is cached for later calls.
   */
  private val isSupportedLazy = lazy {
    try {
      getCurrentIsDark()
      true
    }
    catch (e: Throwable) {
      Logger.warn(e, "System theme detection not supported: ${e.message}")
      false
    }
  }

  /**
   * Returns a flow with true if the system theme is dark, false if light, or null if unknown.
   */
  fun isDark(): Flow<Boolean?> = darkFlow

  /**
   * Returns true if the system theme is dark, false if light.
   */
  fun getCurrentIsDark(): Boolean? {
    return when (OS.type) {
      OS.Type.Windows -> windowsThemeIsDark
      OS.Type.Mac -> macosThemeIsDark
      OS.Type.Linux -> linuxThemeIsDark
    }
  }

  /**
   * Checks if the system theme detection is supported on this platform.
   */
  fun isSupported(): Boolean {
    return isSupportedLazy.value
  }
}
