/*
 * Renders the tools settings group as a collapsible section. Each optional preference is drawn
 * only when its field in the view state is non-null, and every user change goes to the view model
 * through a remembered method reference. Disk-usage sizes from the state are formatted once per
 * value and shown beside the cleanup links for backups, leftover directories and the download
 * cache. For backups and the download cache, the state's in-progress flags switch between a link
 * and a loader drawn in the same spot. Only removing backups asks for confirmation, through a
 * dialog whose visibility is kept in local state.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TextWithContextHelp
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit

/**
 * The state is a read-only snapshot, and expansion is controlled by the caller, so header clicks
 * are only forwarded through onHeaderClick and the section never toggles itself.
 */
@Composable
internal fun ToolsSection(
  state: SettingsViewState.Tools,
  model: SettingsViewModel.Tools,
  onHeaderClick: (() -> Unit)? = {},
  expanded: Boolean
) {
  val i18n = LocalI18n.current
  val leftoversSize = state.diskUsage.leftoversSize
  // Keyed on the size, so toString(1) runs again only when that size changes; recompositions with
  // an equal size reuse the cached string. The two sizes below follow the same pattern.
  val humanizedLeftoverDiskUsage = remember(leftoversSize) { leftoversSize.toString(1) }
  val cacheSize = state.diskUsage.downloadCacheSize
  val humanizedDownloadCache = remember(cacheSize) { cacheSize.toString(1) }
  val backupsSize = state.diskUsage.backupsSize
  val humanizedBackupDiskUsage = remember(backupsSize) { backupsSize.toString(1) }

  CollapsibleSection(
    header = { Text(i18n.tr("Tools")) },
    subtitle = i18n.tr("Tools"),
    expanded = expanded,
    onHeaderClick = onHeaderClick
  ) {
    // A null entry hides the row entirely. A locked entry keeps showing its value but disables the
    // switch and adds restricted-status help text.
    state.updateAllAutomatically?.let {
      BooleanPreference(
        checked = it.value,
        enabled = !it.isLocked,
        onChange = remember(model) { model::setUpdateAllAutomatically },
        leadText = { modifier ->
          TextWithContextHelp(
            text = i18n.tr("Update all tools automatically"),
            modifier = modifier,
            helpText = i18n.tr("More on the restricted status"),
            restrictedStatusHelp = if (it.isLocked) {
              { Text(LocalI18n.current.tr("Tools installed within a project, team, or the organization are fixed by design to ensure team consistency")) }
            } else null
          )
        }
      )
    }

    // takeIf turns the browse label into null when no file picker is available, while the typed
    // path and the default value are still passed.
    state.installLocation?.let { settingsEntry ->
      PathInput(
        value = settingsEntry.value,
        onValueChange = remember(model) { model::setInstallLocation },
        browseActionLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
        label = i18n.tr("Tools installation location"),
        onBrowse = remember(model) { model::browseInstallLocation },
        defaultValue = settingsEntry.defaultValue
      )
    }

    // The trailing cleanup controls are built only when the backup size is non-zero; otherwise
    // trailText is null and just the switch is shown.
    state.instantRollback?.let {
      BooleanPreference(
        checked = it,
        onChange = remember(model) { model::setInstantRollback },
        leadText = {
          Text(i18n.tr("Keep previous versions of tools to enable instant rollback"), it)
        },
        trailText = if (!backupsSize.isZero) {
          {
            // This is remembered inside the trailing lambda, so it survives recomposition. It
            // starts again as false whenever that lambda leaves composition, for example when the
            // backup size drops to zero.
            var showDialog by remember { mutableStateOf(false) }
            if (showDialog) {
              Dialog(
                onPrimaryAction = remember(model) {
                  {
                    // This lambda is remembered per model but captures the delegated state object,
                    // so setting the flag still reaches the live dialog state. The dialog is
                    // dismissed before cleanBackups is requested.
                    showDialog = false
                    model.cleanBackups()
                  }
                },
                primaryActionLabel = i18n.tr("Remove"),
                onSecondaryAction = {
                  showDialog = false
                },
                secondaryActionLabel = i18n.tr("Cancel")
              ) {
                Text(i18n.tr("Are you sure you want to remove previous versions of the tools?"))
              }
            }
            // Both fade layers below sit in this one Box, aligned to the start and vertically
            // centred. The minimum height keeps the row from collapsing while one layer fades out
            // and the other fades in.
            Box(Modifier.heightIn(min = 3.unit), contentAlignment = Alignment.CenterStart) {
              // The two conditions are complementary, so while removingPreviousVersions is true
              // only the loader is meant to show, and otherwise only the link and size are.
              FastFadeInOut(state.diskUsage.removingPreviousVersions) {
                Loader {
                  SecondaryText(i18n.tr("Removing…"))
                }
              }
              FastFadeInOut(!state.diskUsage.removingPreviousVersions) {
                Row {
                  // Clicking only opens the confirmation dialog; nothing is removed until its
                  // primary action runs.
                  Link(
                    i18n.tr("Remove the previous versions…"),
                    onClick = {
                      showDialog = true
                    }
                  )
                  Spacer(Modifier.width(0.75.unit))
                  SecondaryText(humanizedBackupDiskUsage)
                }
              }
            }
          }
        } else null
      )
    }

    // Uses the overload that takes the label as its first argument, unlike the rows that build
    // their own leadText.
    state.createStartMenuShortcuts?.let {
      BooleanPreference(
        i18n.tr("Create Start Menu shortcuts"),
        checked = it,
        onChange = remember(model) { model::setCreateStartMenuShortcuts }
      )
    }

    // The help text is attached through contextHelpContent, and no locked state is read for this
    // entry.
    state.createFileAssociations?.let {
      BooleanPreference(
        checked = it,
        onChange = remember(model) { model::setCreateFileAssociations },
        leadText = { modifier ->
          TextWithContextHelp(
            text = i18n.tr("Associate files with tools"),
            modifier = modifier,
            contextHelpContent = { Text(i18n.tr("Add the Toolbox App tools that support opening files as an option to the Open With menu in File Explorer")) }
          )
        }
      )
    }

    // Copied into locals so the null check below smart-casts them. If either is null, the whole
    // shell-scripts block is left out, including the switch.
    val generateShellScripts = state.generateShellScripts
    val shellLaunchersLocation = state.shellLaunchersLocation
    if (generateShellScripts != null && shellLaunchersLocation != null) {
      // Wraps the switch and its location input in one column tagged with FormFields.ShellScripts,
      // so the highlightable modifier applies to both as a unit.
      Column(Modifier.highlightable(FormFields.ShellScripts)) {
        BooleanPreference(
          i18n.tr("Generate shell scripts"),
          checked = generateShellScripts,
          onChange = remember(model) { model::setGenerateShellScripts },
        )
        // The location input is composed only while script generation is on, expanding and
        // shrinking vertically as that changes.
        FadeInOut(
          generateShellScripts,
          enter = defaultVerticalExpandTransition,
          exit = defaultVerticalShrinkTransition,
          // Scroll the section so that the revealed location input is visible
          onVisibilityChanged = { isContentVisible ->
            if (isContentVisible) {
              bringContentIntoView()
            }
          }
        ) {
          PathInput(
            value = shellLaunchersLocation.value,
            onValueChange = remember(model) { model::setShellLaunchersLocation },
            browseActionLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
            label = i18n.tr("Shell scripts location"),
            onBrowse = remember(model) { model::browseShellLaunchersLocation },
            defaultValue = shellLaunchersLocation.defaultValue,
            hint = i18n.tr("Specify a directory from the system PATH where the generated command line scripts for every installed tool will be stored"),
          )
        }
      }
    }

    // Read once and reused by the three fields below, so start and end padding from
    // DefaultFieldPaddings resolve to the correct sides in both left-to-right and right-to-left
    // layouts.
    val layoutDirection = LocalLayoutDirection.current

    // Shown only while leftovers exist. Unlike the backups and download-cache rows, there is no
    // in-progress state here, so the link stays visible until hasLeftovers turns false.
    FadeInOut(state.diskUsage.hasLeftovers) {
      Field(
        contentPadding = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
          top = 1.unit,
          end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
          bottom = 0.5.unit
        )
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Link(
            i18n.tr("Clean up leftover tool directories…"),
            onClick = remember(model) { model::cleanLeftovers }
          )
          Spacer(Modifier.width(0.75.unit))
          SecondaryText(humanizedLeftoverDiskUsage, style = MaterialTheme.typography.body1)
          Spacer(Modifier.width(1.unit))
          ContextHelp(ariaLabel = "More on leftover tools directories") {
            Text(i18n.tr("Leftover directories were used by older versions of tools previously installed on your computer to store version-specific settings and caches. They have not been modified for more than a month. Deleting them can free up some space."))
          }
        }
      }
    }

    // Shows a cleanup link without any size, and only when hasFrontendTools is true.
    FadeInOut(state.hasFrontendTools) {
      Field(
        contentPadding = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
          top = 1.unit,
          end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
          bottom = 0.5.unit
        )
      ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Link(
            i18n.tr("Clean up cached frontends of remote tools…"),
            onClick = remember(model) { model::cleanCachedFrontends }
          )
          Spacer(Modifier.width(1.unit))
          ContextHelp(ariaLabel = "More on cached frontends cleanup") {
            Text(i18n.tr("Locally cached frontends of the remote tools or collaborative sessions in Code With Me. Deleting them can free up some space."))
          }
        }
      }
    }

    // Hidden while the download cache is empty. This field uses 0.5 units of top padding, where
    // the two fields above use 1 unit.
    FadeInOut(!state.diskUsage.isDownloadCacheEmpty) {
      Field(
        contentPadding = PaddingValues(
          start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
          top = 0.5.unit,
          end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
          bottom = 0.5.unit
        )
      ) {
        // Uses the same overlapping loader-or-link pattern as the backups row, driven this time by
        // cleaningDownloadCache.
        Box(Modifier.heightIn(min = 3.unit), contentAlignment = Alignment.CenterStart) {
          FastFadeInOut(state.diskUsage.cleaningDownloadCache) {
            Loader {
              SecondaryText(i18n.tr("Removing…"))
            }
          }
          FastFadeInOut(!state.diskUsage.cleaningDownloadCache) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Link(
                i18n.tr("Clear the download cache"),
                onClick = remember(model) { model::cleanDownloadCache }
              )
              Spacer(Modifier.width(0.75.unit))
              // Shows the cached formatted size; it changes only when downloadCacheSize changes.
              SecondaryText(humanizedDownloadCache, style = MaterialTheme.typography.body1)
              Spacer(Modifier.width(1.unit))
              ContextHelp(ariaLabel = "More on the download cache") {
                Text(i18n.tr("The download cache is used to store installation files, reducing the time required for installing, rolling back, or downgrading tools. Deleting them can free up some space."))
              }
            }
          }
        }
      }
    }
  }
}
