/*
 * Renders the Tools settings section as a collapsible form, driven by a SettingsViewState.Tools
 * snapshot and a SettingsViewModel.Tools that receives every user change. Each nullable state
 * field becomes a control only when it is non-null, so absent options are simply not rendered.
 * Disk usage sizes are formatted once per value change and handed to the rollback, leftovers and
 * download cache sub-composables. Optional panels appear and disappear through FadeInOut driven by
 * their state flags.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.common.io.FileSize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.highlightable

/**
 * The caller owns the expanded flag and the header click handler, which defaults to doing nothing;
 * both go unchanged to CollapsibleSection.
 */
@Composable
fun ToolsSection(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    onHeaderClick: () -> Unit = { },
    expanded: Boolean,
) {
    val i18n = LocalI18n.current

    // Keyed on the size itself, so toString(decimals = 1) reruns only when that size changes, and
    // recompositions with an unchanged size reuse the cached text.
    val humanizedLeftoverDiskUsage = remember(state.diskUsage.leftoversSize) {
        state.diskUsage.leftoversSize.toString(decimals = 1)
    }
    // Same caching scheme as the leftovers text, but for the download cache size shown in the
    // cache panel.
    val humanizedDownloadCache = remember(state.diskUsage.downloadCacheSize) {
        state.diskUsage.downloadCacheSize.toString(decimals = 1)
    }
    // Only read when backups exist, since the rollback description is skipped for a zero backup
    // size.
    val humanizedBackupDiskUsage = remember(state.diskUsage.backupsSize) {
        state.diskUsage.backupsSize.toString(decimals = 1)
    }

    CollapsibleSection(
        title = i18n.tr("Tools"),
        expanded = expanded,
        onHeaderClick = onHeaderClick,
        header = { Text(i18n.tr("Tools")) },
        content = {
            with(state) {
                // Local copies so the nullable state values can be smart-cast
                val updateAllAutomatically = updateAllAutomatically
                val installLocation = installLocation
                val instantRollback = instantRollback
                val createStartMenuShortcuts = createStartMenuShortcuts
                val createFileAssociations = createFileAssociations
                val generateShellScripts = generateShellScripts
                val shellLaunchersLocation = shellLaunchersLocation

                // Copied with the other values; it only decides whether the install location field
                // shows the "Change…" placeholder.
                val filePickerAvailable = filePickerAvailable
                // This value carries both the checkbox state and a lock flag: a locked setting is
                // still shown but cannot be toggled.
                if (updateAllAutomatically != null) {
                    with(updateAllAutomatically) {
                        BooleanPreference(
                            checked = value,
                            enabled = !this.isLocked,
                            onCheckedChange = model::onUpdateAllAutomaticallyChanged,
                            label = { ToolsSectionUpdateAllLabel(i18n, updateAllAutomatically) }
                        )
                    }
                }

                // Without a file picker the placeholder is null, while the picker click handler is
                // passed either way; defaultValue is passed alongside the current path.
                if (installLocation != null) {
                    PathInput(
                        value = installLocation.value,
                        onValueChange = model::onInstallLocationChanged,
                        placeholder = if (filePickerAvailable) i18n.tr("Change…") else null,
                        label = i18n.tr("Tools installation location"),
                        defaultValue = installLocation.defaultValue,
                        onPickerClick = model::onInstallLocationPickerClicked
                    )
                }

                // The description slot is null when the backup size is zero, so the backup usage
                // text and its controls only appear once backups take space.
                if (instantRollback != null) {
                    BooleanPreference(
                        checked = instantRollback,
                        onCheckedChange = model::onInstantRollbackChanged,
                        label = { ToolsSectionInstantRollbackLabel(i18n) },
                        description = if (diskUsage.backupsSize.isZero()) null else {
                            {
                                ToolsSectionInstantRollbackDescription(
                                    i18n,
                                    model,
                                    state,
                                    humanizedBackupDiskUsage
                                )
                            }
                        }
                    )
                }

                // Shown only when the state provides a value, which keeps this toggle out of the
                // form otherwise.
                if (createStartMenuShortcuts != null) {
                    BooleanPreference(
                        title = i18n.tr("Create Start Menu shortcuts"),
                        checked = createStartMenuShortcuts,
                        onCheckedChange = model::onCreateStartMenuShortcutsChanged
                    )
                }

                if (createFileAssociations != null) {
                    BooleanPreference(
                        checked = createFileAssociations,
                        onCheckedChange = model::onCreateFileAssociationsChanged,
                        label = { ToolsSectionFileAssociationsLabel(i18n) },
                    )
                }

                // Both values must be present: if either is null, the whole shell scripts group,
                // toggle included, is left out.
                if (generateShellScripts != null && shellLaunchersLocation != null) {
                    // The highlightable modifier tags the group with FormFields.ShellScripts so
                    // the toggle and its launcher settings are treated as one field.
                    Column(
                        modifier = Modifier.highlightable(FormFields.ShellScripts),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        BooleanPreference(
                            title = i18n.tr("Generate shell scripts"),
                            checked = generateShellScripts,
                            onCheckedChange = model::onGenerateShellScriptsChanged
                        )

                        // The launcher location settings expand only while script generation is
                        // on. When the transition reports true, the enclosing CollapsibleSection
                        // scrolls the new content into view so it is not left below the visible
                        // area.
                        FadeInOut(
                            targetState = generateShellScripts,
                            enter = defaultVerticalExpandTransition,
                            exit = defaultVerticalShrinkTransition,
                            onTransitionChange = { if (it) this@CollapsibleSection.bringContentIntoView() },
                        ) {
                            ToolsSectionShellLaunchers(
                                shellLaunchersLocation,
                                model,
                                i18n,
                                state
                            )
                        }
                    }
                }

                // Read once here and passed to the three trailing panels rather than each reading
                // the composition local.
                val layoutDirection = LocalLayoutDirection.current

                // The leftovers panel with its formatted size is visible only while diskUsage
                // reports leftovers.
                FadeInOut(targetState = diskUsage.hasLeftovers) {
                    ToolsSectionLeftovers(
                        layoutDirection,
                        i18n,
                        model,
                        humanizedLeftoverDiskUsage
                    )
                }

                // Fades in only when the state reports frontend tools.
                FadeInOut(targetState = hasFrontendTools) {
                    ToolsSectionFrontendTools(layoutDirection, i18n, model)
                }

                // Inverted flag: the cache panel shows while the download cache is not empty.
                FadeInOut(targetState = !diskUsage.isDownloadCacheEmpty) {
                    ToolsSectionDownloadCache(
                        layoutDirection,
                        state,
                        i18n,
                        model,
                        humanizedDownloadCache
                    )
                }
            }
        }
    )
}
