/*
 * Publishes whether the UI should be dark, combining the stored ui.theme setting with the system's
 * dark state reported by a native callback. Initialisation order matters: the first init evaluates
 * the stored theme and starts following settings; the isSystemThemeSupported initializer then
 * registers the callback; and the last init rewrites a stored System theme to Light when support
 * is absent.
 */
package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.ThemeCallback
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.theme.linux.LinuxSystemThemeWrapper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class ThemeManagerImpl(
    private val settingsManager: SettingsManager,
    coroutineScope: CoroutineScope
) : ThemeManager {

    private val _isDarkTheme: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * Holds the last value reported by the native callback; it starts false, so Theme.System shows
     * light until a report arrives.
     */
    private var systemIsDark: Boolean = false

    override val isDarkTheme: StateFlow<Boolean>
        get() = _isDarkTheme.asStateFlow()

    /**
     * The Windows and Linux branches below register this callback; it records the system value and
     * re-evaluates against the current stored setting.
     */
    val nativeThemeCallback = ThemeCallback { isDark ->
        systemIsDark = isDark
        evaluateTheme((settingsManager.settings.value as SelfSettings).ui.theme)
    }

    init {
        // Apply the stored user selected theme
        evaluateTheme((settingsManager.settings.value as SelfSettings).ui.theme)

        // Each settings emission is re-evaluated, so changes to ui.theme reach isDarkTheme.
        coroutineScope.launch {
            settingsManager.settings
                .collectLatest { evaluateTheme((it as SelfSettings).ui.theme) }
        }
    }

    /**
     * This runs after the first init block, so the callback is registered only after the first
     * evaluation; Mac reports support without registering a listener here, and Linux returns
     * whatever setListenerAndTheme reports.
     */
    override val isSystemThemeSupported: Boolean = when (OS.type) {
        OS.Type.Windows -> {
            NativeInteropWin32.onThemeChange(nativeThemeCallback)
            true
        }

        OS.Type.Mac -> true

        OS.Type.Linux -> LinuxSystemThemeWrapper().setListenerAndTheme(nativeThemeCallback)

        else -> {
            Logger.warn("Can't determine OS, so won't listen to system theme changes")
            false
        }
    }

    /**
     * This block must follow isSystemThemeSupported, because withResetUiTheme reads it and would
     * see false before that initializer has run.
     */
    init {
        // Fall back to the light theme when the system theme can't be followed
        settingsManager.updateSettings { withResetUiTheme(it) }
    }

    internal fun evaluateTheme(userSelectedTheme: Theme) {
        _isDarkTheme.value = when (userSelectedTheme) {
            Theme.Light -> false
            Theme.Dark -> true
            Theme.System -> systemIsDark
        }
    }

    /**
     * For example, with no system theme support and a stored theme of System, the theme becomes
     * Light; in every other case the theme is kept.
     */
    private fun withResetUiTheme(it: SelfSettings): SelfSettings {
        val resetUiTheme =
            if (!isSystemThemeSupported && it.ui.theme == Theme.System) Theme.Light else it.ui.theme
        return it.copy(ui = it.ui.copy(theme = resetUiTheme))
    }
}
