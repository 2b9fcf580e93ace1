package com.jetbrains.toolbox.desktop

import com.jetbrains.toolbox.linux.linuxThemeFlow
import com.jetbrains.toolbox.linux.getLinuxThemeIsDark
import com.jetbrains.toolbox.macos.macosThemeFlow
import com.jetbrains.toolbox.macos.getMacosThemeIsDark
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.win32.windowsThemeFlow
import com.jetbrains.toolbox.win32.windowsThemeIsDark
import kotlinx.coroutines.flow.Flow
import org.jetbrains.annotations.ApiStatus

/**
 * Access to system dark mode theme related features.
 */
@ApiStatus.Internal
object SystemTheme {

    /**
     * Emits `true` when the system dark theme is active on system level.
     */
    val isDark: Flow<Boolean> = when (Os.current) {
        // The flow is chosen once, when the object is initialised.
        Os.Windows -> windowsThemeFlow
        Os.Mac -> macosThemeFlow
        Os.Linux -> linuxThemeFlow
    }

    private val isSupportedLazy: Boolean by lazy {
        // The probe runs once and is cached for the process lifetime. Any Throwable, including
        // native link errors, reports unsupported.
        try {
            //called for the side effect of throwing an exception if not supported
            @Suppress("UnusedExpression")
            currentIsDark
            true
        } catch (_: Throwable) {
            false
        }
    }

    fun isSupported(): Boolean {
        return isSupportedLazy
    }

    /**
     * Returns `true` when the system dark theme is active on system level.
     */
    val currentIsDark: Boolean
        get() = when (Os.current) {
            // Unlike isSupported, this is re-read on every access and throws where unsupported.
            Os.Windows -> windowsThemeIsDark
            Os.Mac -> getMacosThemeIsDark()
            Os.Linux -> getLinuxThemeIsDark()
        }
}
