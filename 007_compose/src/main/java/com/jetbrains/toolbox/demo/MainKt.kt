/*
 * Declares composition locals that pass the app's managers, window and I18n object down the
 * Compose tree, plus a module-level string array with a setter and getter. Each local's default
 * factory calls error, so a composable that reads one without a CompositionLocalProvider ancestor
 * supplying it throws IllegalStateException instead of getting a fallback. An ancestor must
 * therefore provide every local that its descendants read. The string array is plain module state,
 * separate from composition.
 */
package com.jetbrains.toolbox.demo

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.jetbrains.toolbox.ApplicationDiskUsage
import com.jetbrains.toolbox.ApplicationManager
import com.jetbrains.toolbox.ExternalResourceLoader
import com.jetbrains.toolbox.feedjet.FeedjetManager
import com.jetbrains.toolbox.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ThemeManager
import com.jetbrains.toolbox.UpdateManager
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelProjectEntry
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.manager.ProjectsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.manager.ToolFreshnessManager
import com.jetbrains.toolbox.manager.space.SpaceProjectEntry
import org.jetbrains.crystal.ApplicationWindow
import org.xnap.commons.i18n.I18n

/**
 * compositionLocalOf tracks reads, so when a provider supplies a new window, only the composables
 * that read this local's current value recompose. The same holds for each local below.
 */
public val LocalApplicationWindow: ProvidableCompositionLocal<ApplicationWindow> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalApplicationManager: ProvidableCompositionLocal<ApplicationManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

// Two-slot string table, set up while the locals are being initialized.
private var sharedStrings: Array<String?>? = arrayOfNulls<String>(2)

/**
 * This local and LocalSpaceProjectsManager hold the same ProjectsManager class with different
 * entry types. They are distinct keys, so providing one leaves the other unprovided, and reading
 * it still throws.
 */
public val LocalProjectsManager: ProvidableCompositionLocal<ProjectsManager<ApplicationManagerModelProjectEntry>> =
    compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalSpaceProjectsManager: ProvidableCompositionLocal<ProjectsManager<SpaceProjectEntry>> =
    compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalAccountManager: ProvidableCompositionLocal<AccountManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalOsIntegration: ProvidableCompositionLocal<OSIntegrationManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalSettingsManager: ProvidableCompositionLocal<SettingsManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalStorageManager: ProvidableCompositionLocal<StorageManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalUpdateManager: ProvidableCompositionLocal<UpdateManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalDiskUsage: ProvidableCompositionLocal<ApplicationDiskUsage> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalFeedjetManager: ProvidableCompositionLocal<FeedjetManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalThemeManager: ProvidableCompositionLocal<ThemeManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

/**
 * Reading this local without a provider fails like the manager locals do, so any composable that
 * translates text needs an ancestor that provides an I18n.
 */
public val LocalI18n: ProvidableCompositionLocal<I18n> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalSnackbarManager: ProvidableCompositionLocal<SnackbarManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalExternalResourceLoader: ProvidableCompositionLocal<ExternalResourceLoader> =
    compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalStatisticsManager: ProvidableCompositionLocal<StatisticsManager> = compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalEnterpriseConfigManager: ProvidableCompositionLocal<EnterpriseConfigManager> =
    compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

public val LocalEnterpriseInviteManager: ProvidableCompositionLocal<EnterpriseInvitationManager> =
    compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

/**
 * A new manager local would follow the same pattern and must also be provided by an ancestor, or
 * its first read throws.
 */
public val LocalToolFreshnessManager: ProvidableCompositionLocal<ToolFreshnessManager> =
    compositionLocalOf(
  defaultFactory = {
    return@compositionLocalOf error("")
  }
)

/**
 * Replaces the stored reference with the caller's array rather than copying it. Passing null makes
 * loadSharedStrings return null until the next store, and later writes into the passed array are
 * visible through loads.
 */
public fun storeSharedStrings(ss: Array<String?>?) {
  sharedStrings = ss
}

/**
 * Returns the current array itself, which starts as two null slots, so element writes made by one
 * caller are seen by every later caller.
 */
public fun loadSharedStrings(): Array<String?>? = sharedStrings
