/*
 * Computes a dark-theme flag from the user's theme setting and, when that setting is System, from
 * the OS theme that a native callback reports. The init block evaluates the current setting once
 * and then re-evaluates on every settings emission inside the settings manager's scope. The
 * callback stores the OS state in systemIsDark and re-evaluates against the latest settings, so
 * the settings path and the callback path share that field. After registering for OS theme
 * changes, a stored System choice is rewritten to Light when the OS theme cannot be followed.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.theme.linux.LinuxSystemThemeWrapper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class ThemeManagerImpl(
    private val settingsManager: SettingsManager
) : ThemeManager {

    private val _isDarkTheme = MutableStateFlow(false)
    override fun isDarkTheme(): StateFlow<Boolean> = _isDarkTheme.asStateFlow()

    private var systemIsDark: Boolean = false

    /**
     * Property initializers run before the init block, so this callback already exists when it is
     * registered below; it sets systemIsDark first so that a System choice picks up the new OS
     * value.
     */
    override val nativeThemeCallback = ThemeCallback { systemIsDark = it; evaluateTheme(settingsManager.settings.value.ui.theme) }

    override val isSystemThemeSupported: Boolean

    private fun evaluateTheme(userSelectedTheme: Theme) {
        // Light and Dark ignore the OS, while System mirrors the last reported OS state, which
        // stays false until the callback first fires.
        _isDarkTheme.value = when (userSelectedTheme) {
            Theme.Light -> false
            Theme.Dark -> true
            Theme.System -> systemIsDark
        }
    }

    init {

        // Evaluating synchronously gives the flow the right value at once, before the launched
        // collector runs.
        evaluateTheme(settingsManager.settings.value.ui.theme)

        settingsManager.launch {
            settingsManager.settings.collectLatest {
                evaluateTheme(it.ui.theme)
            }
        }

        // Windows registers the callback and reports support, Linux reports whatever the wrapper
        // returns, and Mac reports support with no registration here.
        isSystemThemeSupported = when (OS.type) {
            OS.Type.Mac -> true
            OS.Type.Windows -> {
                NativeInteropWin32.onThemeChange(nativeThemeCallback)
                true
            }
            OS.Type.Linux -> {
                LinuxSystemThemeWrapper().setListenerAndTheme(nativeThemeCallback)
            }
            else -> {
                Logger.warn("Can't determine OS, so won't listen to system theme changes")
                false
            }
        }

        // Fall back to the light theme when the system theme can't be followed.
        settingsManager.settings.update {
            it.copy(
                ui = it.ui.copy(
                    theme = if (!isSystemThemeSupported && it.ui.theme == Theme.System) {
                        Theme.Light
                    } else {
                        it.ui.theme
                    }
                )
            )
        }
    }
}
