/*
 * Declares fifteen composition locals, one per shared service, window, I18n instance and resource
 * loader, and gives each a fallback object from this package as its default factory. A composable
 * reads a value from the nearest CompositionLocalProvider above it. With no provider, the fallback
 * runs, and every fallback's invoke calls error, so the read fails instead of handing back a
 * placeholder. Because these use compositionLocalOf, Compose recomposes only the readers when a
 * provided value changes. Alongside sit a process-wide nullable storedText and a private
 * tap-intercepting modifier.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.feedjet.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager

import org.jetbrains.crystal.ApplicationWindow

import org.xnap.commons.i18n.I18n

/**
 * The defaultFactory runs only when no enclosing provider supplies the local, so every screen must
 * provide each local it reads or the fallback's error surfaces at that read.
 */
val LocalApplicationWindow = compositionLocalOf<ApplicationWindow>(defaultFactory = LocalApplicationWindowFallback)
val LocalApplicationManager = compositionLocalOf<ApplicationManager>(defaultFactory = LocalApplicationManagerFallback)
val LocalProjectsManager = compositionLocalOf<ProjectsManager>(defaultFactory = LocalProjectsManagerFallback)
val LocalAccountManager = compositionLocalOf<AccountManager>(defaultFactory = LocalAccountManagerFallback)
val LocalOsIntegration = compositionLocalOf<OSIntegrationManager>(defaultFactory = LocalOsIntegrationFallback)
val LocalSettingsManager = compositionLocalOf<SettingsManager>(defaultFactory = LocalSettingsManagerFallback)
val LocalStorageManager = compositionLocalOf<StorageManager>(defaultFactory = LocalStorageManagerFallback)
val LocalUpdateManager = compositionLocalOf<UpdateManager>(defaultFactory = LocalUpdateManagerFallback)
val LocalDiskUsage = compositionLocalOf<ApplicationDiskUsage>(defaultFactory = LocalDiskUsageFallback)
val LocalFeedjetManager = compositionLocalOf<FeedjetManager>(defaultFactory = LocalFeedjetManagerFallback)
val LocalThemeManager = compositionLocalOf<ThemeManager>(defaultFactory = LocalThemeManagerFallback)
val LocalI18n = compositionLocalOf<I18n>(defaultFactory = LocalI18nFallback)
val LocalSnackbarManager = compositionLocalOf<SnackbarManager>(defaultFactory = LocalSnackbarManagerFallback)
val LocalExternalResourceLoader = compositionLocalOf<ExternalResourceLoader>(defaultFactory = LocalExternalResourceLoaderFallback)
val LocalStatisticsManager = compositionLocalOf<StatisticsManager>(defaultFactory = LocalStatisticsManagerFallback)


/**
 * A single top-level value shared by all callers in the process; it starts as null until something
 * assigns it.
 */
var storedText: String? = null

// Consumes tap gestures so they are not handled further.
private fun Modifier.interceptTapEvents(): Modifier = this.pointerInput(Unit) {
    // Keying pointerInput on Unit means the key never changes, so this gesture detector keeps
    // running across recompositions rather than restarting.
    detectTapGestures(
        onTap = { }
    )
}
