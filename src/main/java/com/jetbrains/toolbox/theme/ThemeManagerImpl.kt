package com.jetbrains.toolbox.theme

import com.jetbrains.toolbox.desktop.SystemTheme
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.Theme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

/**
 * Implementation of [ThemeManager] that manages application theme preferences and state.
 * 
 * This manager provides a centralized way to handle theme selection and system theme detection.
 * It integrates with the SettingsManager to persist theme preferences and monitors system
 * theme changes through SystemTheme.
 * 
 * Key capabilities:
 * - **Theme State Management**: Tracks current theme (light/dark) as StateFlow with reactive updates
 * - **System Theme Following**: Automatically monitors and follows system theme changes when Theme.System is selected
 * - **Settings Integration**: Uses SettingsManager for theme persistence and notification of changes
 *
 */
class ThemeManagerImpl(
    private val settingsManager: SettingsManager,
    private val coroutineScope: CoroutineScope
) : ThemeManager {

    private val _isDarkTheme = MutableStateFlow(false)
    private var systemThemeJob: Job? = null

    init {
        // Turns a stored System theme into Dark where system detection is unsupported, so the
        // initial value below is never computed from an unsupported source.
        settingsManager.updateSettings { oldSettings ->
            oldSettings.copy(
                ui = oldSettings.ui.copy(
                    theme = if (oldSettings.ui.theme == Theme.System && !SystemTheme.isSupported()) {
                        Theme.Dark
                    } else {
                        oldSettings.ui.theme
                        
                    }
                )
            )
        }
        // Set synchronously so readers see the right theme before the collector coroutine first
        // runs.
        _isDarkTheme.value = when (settingsManager.settings.value.ui.theme) {
            Theme.System -> SystemTheme.currentIsDark
            Theme.Dark -> true
            Theme.Light -> false
        }

        // Collects settings for the lifetime of coroutineScope; each emission starts or stops
        // system monitoring to match the chosen theme.
        coroutineScope.launch {
            settingsManager.settings.collect { settings ->
                when (settings.ui.theme) {
                    Theme.System -> {
                        // Runs on every settings emission while System is selected; the previous
                        // job is cancelled first, so only one monitor is active.
                        startSystemThemeMonitoring()
                        if (SystemTheme.isSupported()) {
                            _isDarkTheme.value = SystemTheme.currentIsDark
                        } else {
                            _isDarkTheme.value = false // todo: get registry value
                        }
                    }

                    Theme.Dark -> {
                        stopSystemThemeMonitoring()
                        _isDarkTheme.value = true
                    }

                    Theme.Light -> {
                        stopSystemThemeMonitoring()
                        _isDarkTheme.value = false
                    }
                }
            }
        }
    }

    /**
     * @return StateFlow that emits true when dark theme is active, false for light theme.
     * The value automatically updates when theme selection changes or in System mode,
     * when the operating system theme changes.
     */
    override val isDarkTheme: StateFlow<Boolean> = _isDarkTheme.asStateFlow()

    override val isSystemThemeSupported: Boolean
        get() = SystemTheme.isSupported()

    /**
     * Begins listening for system theme changes and updates the dark theme state accordingly.
     * This is called when Theme.System is selected in settings.
     * 
     * The monitoring follows the current OS theme and updates the reactive state flow.
     * If the system theme detection fails, it logs a warning and falls back to the dark theme.
     */
    private fun startSystemThemeMonitoring() {
        // Cancel before relaunching so two monitoring jobs never write the state at once.
        systemThemeJob?.cancel()
        // Emissions only apply while the setting is still System, so a late value cannot override
        // an explicit Light or Dark choice.
        systemThemeJob = SystemTheme.isDark
            .onEach { isDark ->
                if (settingsManager.settings.value.ui.theme == Theme.System) {
                    _isDarkTheme.value = isDark
                }
            }
            .catch { e ->
                Logger.warn(e, "Error in system theme monitoring: ${e.message}")
                // After an error the flow completes, and the theme stays dark until the settings
                // change again.
                _isDarkTheme.value = true // todo: get registry value
            }
            .launchIn(coroutineScope)
    }

    /**
     * Stops monitoring system theme changes.
     * This is called when a specific theme (Light or Dark) is selected instead of System theme.
     * The last determined theme state remains active.
     */
    private fun stopSystemThemeMonitoring() {
        systemThemeJob?.cancel()
        systemThemeJob = null
    }
}
