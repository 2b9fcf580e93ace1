/*
 * Renders the collapsible "Internal" settings section. Every control reads its value from the
 * settings state flow and writes changes back through a small private setter. Each setter swaps in
 * an updated copy of the settings data with kotlinx `update`, and because the composable collects
 * that flow as state, each write recomposes the section with the new values. Some toggles appear
 * only for accounts with an @jetbrains.com email, and the migration toggle appears only while the
 * new install location is on. Statistics actions run in a coroutine scope tied to this
 * composition, and expanding the section logs a usage counter.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.GraphicsApi
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition
import org.jetbrains.crystal.geometry.unit

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Composable
internal fun InternalSection() {
  // Reads the account's current value directly; a null account leaves isJBInternal false through
  // the elvis fallback below.
  val account: JetBrainsAccount? = LocalAccountManager.current.jba.activeAccount.value
  val isJBInternal = account?.allEmails?.any { it.endsWith("@jetbrains.com") } ?: false

  val applicationManager = LocalApplicationManager.current
  val settingsManager = LocalSettingsManager.current
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val snackbarManager = LocalSnackbarManager.current
  // Each new settings emission recomposes this section, so every toggle reflects the latest stored
  // value.
  val settings by settingsManager.settings.collectAsState()
  // Jobs launched here are cancelled when this section leaves the composition.
  val applicationsScope = rememberCoroutineScope()

  // Expanding the section logs a selfSettings counter with the expand action, mouse generator and
  // internal section.
  CollapsibleSection("Internal", onExpand = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.selfSettings) {
      action = FusEnums.UIAction.EXPAND_SECTION
      generator = FusEnums.UIGenerator.MOUSE
      section = FusEnums.SelfSettingsSection.INTERNAL
    }
  }) {
    // Uses the default field paddings with the bottom replaced by 1.unit; start and end are
    // resolved for a fixed left-to-right direction, unlike the link field further down.
    Field(
      paddingValues = PaddingValues(
        DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
        DefaultFieldPaddings.calculateTopPadding(),
        DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
        1.unit),
      labelContent = {
        val items = GraphicsApi.AVAILABLE.map { SelectItem(it.name, it) }
        val graphicsApi = settings.internal.graphicsApi
        Select(items, graphicsApi) {
          // Receives the chosen GraphicsApi; the options come from GraphicsApi.AVAILABLE, labelled
          // by enum name.
          setGraphicsApi(settingsManager,it)
        }
        Text("Debug", Modifier.absoluteOffset(x = 0.35.unit, y = (-0.25).unit), style = MaterialTheme.typography.overline, color = WARNING_TEXT_COLOR.current)
      },
      content = {
        Text("Graphics API")
      })
    BooleanPreference("Window mode", settings.ui.windowMode) {
      setWindowMode(settingsManager, it)
    }
    // The staging, install location, migration and Gateway toggles are shown only to accounts that
    // pass the email check above.
    if (isJBInternal) {
      BooleanPreference("Use staging server", settings.internal.useStaging) {
        setUseStaging(settingsManager, applicationManager, it)
      }
      BooleanPreference("Use new Install Location", settings.internal.useNewInstallLocation) {
        setUseNewInstallLocation(settingsManager, it)
      }
      // Hidden while the new install location is off; setUseNewInstallLocation clears
      // migrationEnabled at that point, so a hidden toggle cannot stay on.
      if (settings.internal.useNewInstallLocation) {
        BooleanPreference("Enable migration (restart needed to enable)", settings.internal.migrationEnabled) {
          setMigrationEnabled(settingsManager, it)
        }
      }
      BooleanPreference("Enable Gateway integration (restart needed)", settings.internal.gateway) {
        setGateway(settingsManager, it)
      }
    }
    BooleanPreference(
      "Display build numbers for installed tools",
      settings.internal.showInstalledBuild
    ) {
      setShowInstalledBuild(settingsManager, it)
    }
    BooleanPreference(
      "Display build numbers for manually installed tools",
      settings.internal.showManuallyInstalledBuild
    ) {
      setShowManuallyInstalledBuild(settingsManager, it)
    }
    BooleanPreference(
      "Verbose HTTP Logging",
      settings.internal.verboseHttpLoggingEnabled
    ) {
      setVerboseHttpLogging(settingsManager, it)
    }
    val layoutDirection = LocalLayoutDirection.current

    // Top padding is a fixed 13.dp, while start and end follow the current layout direction.
    Field(paddingValues = PaddingValues(
      DefaultFieldPaddings.calculateStartPadding(layoutDirection),
      13.dp,
      DefaultFieldPaddings.calculateEndPadding(layoutDirection),
      DefaultFieldPaddings.calculateBottomPadding()),
      content = {
        LinkButton("Test What's new…", onClick = {
          navigator.navigate(Screen.TestWhatsNew())
        })
      })
    Field(content = {
      LinkButton("Show unsent statistics…", onClick = {
        applicationsScope.launch {
          // Launched on the remembered scope, so the click handler returns at once.
          statisticsManager.openEventLog()
        }
      })
    })
    // The button stays usable while statistics are disabled; only the hint below fades in.
    Field(
      bottomContent = {
        FastFadeInOut(
          !settings.statistics.enabled,
          enter = fastVerticalExpandTransition,
          exit = fastVerticalShrinkTransition
        ) {
          Text("Statistics sending is disabled")
        }
      },
      content = {
        LinkButton("Force submit statistics", onClick = {
          applicationsScope.launch {
            // Steps run in order inside one coroutine: dump first, then ask the snackbar manager
            // for the result message, then show it.
            statisticsManager.forcedDumpJBAnalytics()
            val statisticsWasSent = snackbarManager.statisticsWasSent()
            snackbarManager.showSnackbar(statisticsWasSent)
          }
        })
      })
  }
}

/**
 * Each setter below replaces the settings value with a copy that changes a single field, leaving
 * the other sections untouched.
 */
private fun setWindowMode(settingsManager: SettingsManager, windowMode: Boolean) {
  settingsManager.settings.update { it.copy(ui = it.ui.copy(windowMode = windowMode)) }
}

/**
 * Stores the flag first, so the list refresh scheduled afterwards with CONFIG_CHANGED runs after
 * the new staging value is stored.
 */
private fun setUseStaging(settingsManager: SettingsManager, applicationManager: ApplicationManager, staging: Boolean) {
  settingsManager.settings.update { it.copy(internal = it.internal.copy(useStaging = staging)) }
  // The refresh is launched from the application manager rather than the UI scope, so it does not
  // depend on this section staying composed.
  applicationManager.launch {
    applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.CONFIG_CHANGED)
  }
}

private fun setUseNewInstallLocation(settingsManager: SettingsManager, newImpl: Boolean) {
  settingsManager.settings.update {
    // Migration stays on only if it was on and the new location is enabled: migrationEnabled=true
    // with newImpl=false gives false, and re-enabling later gives false && true = false, so
    // migration must be turned on again.
    it.copy(internal = it.internal.copy(useNewInstallLocation = newImpl, migrationEnabled = it.internal.migrationEnabled && newImpl))
  }
}

/**
 * Only changes migrationEnabled; it is shown only while the new install location is on.
 */
private fun setMigrationEnabled(settingsManager: SettingsManager, value: Boolean) {
  settingsManager.settings.update {
    it.copy(internal = it.internal.copy(migrationEnabled = value))
  }
}

private fun setGateway(settingsManager: SettingsManager, value: Boolean) {
  settingsManager.settings.update {
    it.copy(internal = it.internal.copy(gateway = value))
  }
}

private fun setShowInstalledBuild(settingsManager: SettingsManager, showInstalledBuild: Boolean) {
  settingsManager.settings.update { it.copy(internal = it.internal.copy(showInstalledBuild = showInstalledBuild)) }
}

private fun setShowManuallyInstalledBuild(settingsManager: SettingsManager, showManuallyInstalledBuild: Boolean) {
  settingsManager.settings.update { it.copy(internal = it.internal.copy(showManuallyInstalledBuild = showManuallyInstalledBuild)) }
}

private fun setVerboseHttpLogging(settingsManager: SettingsManager, enabled: Boolean) {
  settingsManager.settings.update { it.copy(internal = it.internal.copy(verboseHttpLoggingEnabled = enabled)) }
}

/**
 * Stores the selected enum value as-is; nothing here applies or restarts rendering.
 */
private fun setGraphicsApi(settingsManager: SettingsManager, selectedApi: GraphicsApi) {
  settingsManager.settings.update { it.copy(internal = it.internal.copy(graphicsApi = selectedApi)) }
}
