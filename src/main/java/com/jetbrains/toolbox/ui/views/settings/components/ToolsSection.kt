/*
 * Renders the Tools settings section: a collapsible header whose body lists update,
 * install-location, rollback, shortcut, file-association, shell-script and disk-usage settings
 * built from SettingsViewState.Tools. Each setting reads its value from the state and sends user
 * edits to SettingsViewModel.Tools through remembered handlers, so values flow down from the state
 * and changes flow back through the model. An optional setting whose state field is null is simply
 * not composed. The collapsible scope's bringContentIntoView is passed down as bringIntoView, so
 * details that fade in after a toggle scroll into view once their animation ends. The disk-usage
 * rows each fade with their own flag, and removing previous versions goes through a local
 * confirmation dialog first.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.diskUsage.DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.runBlocking
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import org.jetbrains.crystal.layout.HSpacer

/**
 * Expansion is owned by the caller: `expanded` drives visibility, and `onHeaderClick` fires on a
 * click of the title, doing nothing by default.
 */
@Composable
fun ToolsSection(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    onHeaderClick: () -> Unit = {},
    expanded: Boolean,
) {
    // Read once, so the visible title and the accessible text use the same translation.
    val i18n = LocalI18n.current
    CollapsibleSection(
        title = { Text(i18n.tr("Tools")) },
        accessibleContent = i18n.tr("Tools"),
        expanded = expanded,
        onHeaderClick = onHeaderClick,
    ) {
        // ToolsSectionBody is an extension on CollapsibleColumnScope, so it can only be called
        // from this content lambda, which supplies that scope.
        ToolsSectionBody(state, model)
    }
}

/**
 * The scroll lambda is remembered per collapsible scope, so it is rebuilt only when the scope
 * instance changes.
 */
@Composable
private fun CollapsibleColumnScope.ToolsSectionBody(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
) {
    // Lets the content scroll itself into view inside the collapsible section.
    ToolsContent(state, model, remember(this) { { bringContentIntoView() } })
}

/**
 * Stacks every tools setting in one Column. bringIntoView is forwarded only to the parallelism and
 * shell-script settings, the two that fade in extra details.
 */
@Composable
private fun ToolsContent(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    bringIntoView: () -> Unit,
) {
    val i18n = LocalI18n.current
    Column {
        // The toggle is disabled while the value is locked; only then is the restricted-status help shown.
        state.updateAllAutomatically?.let { lockable ->
            BooleanPreference(
                value = lockable.value,
                enabled = !lockable.isLocked,
                onChange = remember(model) { model::onUpdateAllAutomaticallyChange },
                label = { labelModifier ->
                    Row(labelModifier, verticalAlignment = Alignment.CenterVertically) {
                        Text(i18n.tr("Update all tools automatically"))
                        if (lockable.isLocked) {
                            ContextHelp(i18n.tr("More on the restricted status")) {
                                Text(i18n.tr("Tools installed within a project, team, or the organization are fixed by design to ensure team consistency"))
                            }
                        }
                    }
                },
            )
        }
        // Always called; the function itself returns early when the parallelism state is null.
        UpdateParallelismSetting(state.updateParallelism, model, bringIntoView)
        // A null installLocation leaves out the whole path field. The location's default value
        // appears only as the placeholder.
        state.installLocation?.let { location ->
            PathInput(
                path = location.value,
                onValueChange = remember(model) { model::onInstallLocationChange },
                filePickerLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
                label = i18n.tr("Tools installation location"),
                placeholder = location.defaultValue,
                // The field validates as it composes; the model's check is a short file-system look-up.
                validate = remember(model) { { path -> runBlocking { model.validateInstallLocation(path) } } },
            )
        }
        // The rollback toggle appears only when the state carries a value for it.
        state.instantRollback?.let {
            BooleanPreference(
                value = it,
                onChange = remember(model) { model::onInstantRollbackChange },
                label = { labelModifier -> Text(i18n.tr("Keep previous versions of tools to enable instant rollback"), labelModifier) },
            )
        }
        state.createStartMenuShortcuts?.let {
            // Uses the overload that takes a plain string label, with no help icon, unlike the
            // other toggles here.
            BooleanPreference(i18n.tr("Create Start Menu shortcuts"), value = it, onChange = remember(model) { model::onCreateStartMenuShortcutsChange })
        }
        // Same label-row pattern as the update toggle, but the help icon here is shown
        // unconditionally.
        state.createFileAssociations?.let {
            BooleanPreference(
                value = it,
                onChange = remember(model) { model::onCreateFileAssociationChange },
                label = { labelModifier ->
                    Row(labelModifier, verticalAlignment = Alignment.CenterVertically) {
                        Text(i18n.tr("Associate files with tools"))
                        ContextHelp("") {
                            Text(i18n.tr("Add the Toolbox App tools that support opening files as an option to the Open With menu in File Explorer"))
                        }
                    }
                },
            )
        }
        // Called with no inputModifier and the default label. Both the flag and the location must
        // be non-null for anything to render.
        ShellScriptsSetting(state, model, bringIntoView = bringIntoView)
        // diskUsage is read without a null check, so this part of the section is always composed.
        DiskUsageSetting(state, model)
    }
}

/**
 * A toggle for limiting update parallelism, plus a numeric input that fades in below it only while
 * the limit is on.
 */
@Composable
private fun UpdateParallelismSetting(
    setting: SettingsViewState.UpdateParallelism?,
    model: SettingsViewModel.Tools,
    bringIntoView: () -> Unit
) {
    val i18n = LocalI18n.current
    // Nothing is drawn when there is no setting
    setting ?: return
    // Keeps the toggle and the fading field stacked and aligned to the top start.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BooleanPreference(
            i18n.tr("Limit update parallelism"),
            value = setting.limited,
            onChange = remember(model) { model::onLimitUpdateParallelismChange }
        )
        // The details exist only while the limit is on; showing them scrolls them into view.
        FadeInOut(visible = setting.limited, onAnimationEnd = remember(bringIntoView) {
            { isContentVisible: Boolean -> if (isContentVisible) bringIntoView() }
        }) {
            Field {
                // Built once; later changes to the limit arrive through the effect below.
                var value by remember {
                    // Taken from the model's limit at first composition only; user edits then live
                    // in this local value.
                    val text = setting.limit.toString()
                    // The cursor starts after the last digit.
                    mutableStateOf(TextFieldValue(text, selection = TextRange(text.length)))
                }
                // Keyed on setting.limit, so the effect runs on first composition and again each
                // time the model reports a new limit.
                LaunchedEffect(setting.limit) {
                    // Compares numbers, not text, so the user's own formatting is not overwritten.
                    // For example, with limit 5 the typed text "05" parses to 5, matches, and is
                    // kept.
                    if (value.text.toIntOrNull() != setting.limit) {
                        val text = setting.limit.toString()
                        // Replaces the text only when the model's limit differs from what is
                        // typed, and puts the cursor back at the end.
                        value = TextFieldValue(text, selection = TextRange(text.length))
                    }
                }
                // Null for empty or non-numeric text, which the error check treats like 0 or negatives.
                val parsedValue = value.text.toIntOrNull()
                // Invalid text such as "0" stays on screen with the error flag and is never sent,
                // so the model keeps its previous limit.
                Input(
                    value = value,
                    modifier = Modifier.width(22.unit),
                    onValueChange = { newValue ->
                        value = newValue
                        // Only text that parses to an integer of at least 1 reaches the model.
                        newValue.text.toIntOrNull()?.takeIf { it >= 1 }?.let(model::onUpdateParallelismLimitChange)
                    },
                    placeholder = i18n.tr("Maximum parallel updates"),
                    enabled = setting.limited,
                    isError = parsedValue == null || parsedValue < 1,
                )
            }
        }
    }
}

// region Shell scripts

@Composable
fun ShellScriptsSetting(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
    inputModifier: Modifier = Modifier,
    bringIntoView: () -> Unit = {},
    label: String? = LocalI18n.current.tr("Generate shell scripts"),
) {
    // Read from the same composition local as the default label, so both come from one translator.
    val i18n = LocalI18n.current
    val enabled = state.generateShellScripts
    // Both the flag and the location are nullable state fields.
    val linksPath = state.shellLaunchersLocation
    // Nothing is shown until both the flag and the location are known
    if (enabled == null || linksPath == null) return

    // Tags this column with the ShellScripts form-field key, so the highlight covers the toggle
    // and its path field together.
    Column(
        modifier = Modifier.highlightable(FormFields.ShellScripts),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null label is turned into a non-null string before it reaches the preference.
        BooleanPreference(
            label ?: "",
            value = enabled,
            onChange = remember(model) { model::onGenerateShellScriptsChange }
        )
        // The folder field is shown only while the flag is on; when it becomes visible it is
        // scrolled into view.
        FadeInOut(visible = enabled, onAnimationEnd = remember(bringIntoView) {
            { visible: Boolean -> if (visible) bringIntoView() }
        }) {
            // Input that is blank or ends with a space is trimmed at both ends.
            PathInput(
                path = linksPath.value,
                onValueChange = remember(model) {
                    { value ->
                        model.onShellLaunchersLocationChange(if (value.isBlank() || value.endsWith(" ")) value.trim() else value)
                    }
                },
                filePickerLabel = i18n.tr("Change…").takeIf { state.filePickerAvailable },
                inputModifier = inputModifier,
                label = i18n.tr("Shell scripts location"),
                placeholder = linksPath.defaultValue,
                description = i18n.tr("Specify a directory from the system PATH where the generated command line scripts for every installed tool will be stored"),
                validate = remember(model) { { path -> runBlocking { model.validateShellScriptsLocation(path) } } },
            )
        }
    }
}

// endregion

@Composable
private fun DiskUsageSetting(
    state: SettingsViewState.Tools,
    model: SettingsViewModel.Tools,
) {
    // The sizes below are the backups, download cache, leftovers and cached frontend tools, each
    // shown in its own row.
    val i18n = LocalI18n.current
    val diskUsage = state.diskUsage
    // Each size is formatted again only when it changes.
    val humanizedBackupDiskUsage = remember(diskUsage.backupsSize) { diskUsage.backupsSize.toString(1) }
    val humanizedDownloadCache = remember(diskUsage.downloadCacheSize) { diskUsage.downloadCacheSize.toString(1) }
    val humanizedLeftoverDiskUsage = remember(diskUsage.leftoversSize) { diskUsage.leftoversSize.toString(1) }
    val humanizedFrontendToolsSize = remember(state.frontendToolsSize) { state.frontendToolsSize.toString(1) }
    // Summed on every composition. Only the formatting below is cached, and only while the sum
    // stays the same.
    val total = diskUsage.backupsSize + diskUsage.downloadCacheSize + diskUsage.leftoversSize + state.frontendToolsSize
    val humanizedTotalDiskUsage = remember(total) { total.toString(1) }

    // Whether the remove-backups confirmation dialog is open. Accept and cancel both close it.
    var dialogState by remember { mutableStateOf(false) }
    // The dialog is composed only while the flag is set. The backups link is the only place that
    // sets it.
    if (dialogState) {
        Dialog(
            primaryButton = i18n.tr("Remove"),
            onPrimaryAction = {
                // The dialog is closed before the removal starts.
                dialogState = false
                model.cleanBackups()
            },
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = { dialogState = false },
        ) {
            // The confirmation text is the dialog's only body content.
            Text(i18n.tr("Are you sure you want to remove previous versions of the tools?"))
        }
    }
    // The previous-versions row is hidden while there are no backups.
    FadeInOut(visible = !diskUsage.backupsSize.isZero()) {
        Field {
            // Unlike the download-cache row, this link only opens the dialog; the removal runs
            // after the user confirms it.
            DiskUsageActionRow(
                linkText = i18n.tr("Clean up previous versions\u2026"),
                onClick = { dialogState = true },
                helpTitle = i18n.tr("More on previous versions"),
                helpText = i18n.tr("Previous versions of tools are kept on disk to enable instant rollback. Deleting them can free up some space."),
                loading = diskUsage.removingPreviousVersions,
                sizeText = humanizedBackupDiskUsage,
            )
        }
    }
    // Visibility follows the model's empty flag rather than checking the size here.
    FadeInOut(visible = !diskUsage.isDownloadCacheEmpty) {
        Field {
            // Cleans immediately on click with no confirmation, and shows the loader while
            // cleaningDownloadCache is true.
            DiskUsageActionRow(
                linkText = i18n.tr("Clean up download cache"),
                onClick = remember(model) { model::cleanDownloadCache },
                helpTitle = i18n.tr("More on the download cache"),
                helpText = i18n.tr("The download cache is used to store installation files, reducing the time required for installing, rolling back, or downgrading tools. Deleting them can free up some space."),
                loading = diskUsage.cleaningDownloadCache,
                sizeText = humanizedDownloadCache,
            )
        }
    }
    // Visibility follows hasLeftovers rather than the leftovers size.
    FadeInOut(visible = diskUsage.hasLeftovers) {
        Field {
            // No loading argument is passed, so this row never switches to the loader; its click
            // only navigates away.
            DiskUsageActionRow(
                linkText = i18n.tr("Clean up leftover tool directories…"),
                onClick = remember(model) { model::navigateToLeftoverIDEDirectories },
                helpTitle = i18n.tr("More on leftover tools directories"),
                helpText = i18n.tr("Leftover directories were used by older versions of tools previously installed on your computer to store version-specific settings and caches. They have not been modified for more than a month. Deleting them can free up some space."),
                sizeText = humanizedLeftoverDiskUsage,
            )
        }
    }
    // The flag and the size come from the tools state itself, not from diskUsage.
    FadeInOut(visible = state.hasFrontendTools) {
        Field {
            // Navigates to a separate cleanup view and, like the leftovers row, never shows the
            // loader.
            DiskUsageActionRow(
                linkText = i18n.tr("Clean up cached frontends of remote tools…"),
                onClick = remember(model) { model::navigateToFrontendToolsCleanup },
                helpTitle = i18n.tr("More on cached frontends cleanup"),
                helpText = i18n.tr("Locally cached frontends of the remote tools or collaborative sessions in Code With Me. Deleting them can free up some space."),
                sizeText = humanizedFrontendToolsSize,
            )
        }
    }
    // The total row is always shown, even when all four rows above are hidden.
    Field {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = i18n.tr("Total:"))
            HSpacer(0.75.unit)
            // Uses the same body1 style as the per-row sizes, so the total lines up with them
            // visually.
            SecondaryText(humanizedTotalDiskUsage, style = MaterialTheme.typography.body1)
        }
    }
    // A null flag leaves out both the notification toggle and the threshold select.
    diskUsage.notificationsEnabled?.let { enabled ->
        BooleanPreference(
            i18n.tr("Notify me when removable {{appName}} data exceeds threshold", "appName" to "Toolbox App"),
            value = enabled,
            onChange = remember(model) { model::onDiskUsageNotificationsEnabledChange },
        )
        // With no threshold the whole field, label included, is left out.
        val threshold = diskUsage.notificationThresholdBytes
        if (threshold != null) {
            // The threshold field fades out when notifications are turned off, but it stays
            // composed while a threshold exists.
            FadeInOut(visible = enabled) {
                Field(label = { Text(i18n.tr("Threshold:")) }) {
                    ThresholdSelect(threshold, model)
                }
            }
        }
    }
}

/**
 * A drop-down of threshold sizes in bytes, each labelled with its humanFileSize text. The chosen
 * byte value goes straight to the model.
 */
@Composable
private fun ThresholdSelect(
    threshold: Long,
    model: SettingsViewModel.Tools
) {
    // A custom threshold that is not one of the presets is offered as an extra first item, so
    // `selectedValue` always matches an entry.
    val effectivePresets = if (DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES.contains(threshold)) {
        DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
    } else {
        // For example, a stored threshold of 3 bytes that no preset matches becomes the first
        // item, ahead of the unchanged preset list.
        listOf(threshold) + DISK_USAGE_NOTIFICATION_THRESHOLD_PRESETS_BYTES
    }
    // Select items are identified by their byte value. A custom threshold that matches a preset is
    // never listed twice, because the list above is unchanged in that case.
    Select(
        items = effectivePresets.map { bytes -> SelectItem(text = humanFileSize(bytes), value = bytes) },
        selectedValue = threshold,
        onSelectedChange = remember(model) { model::onDiskUsageNotificationThresholdChange }
    )
}

/**
 * A link row that fades between a loader and the link. The size text and its spacer appear only
 * when sizeText is non-null.
 */
@Composable
private fun DiskUsageActionRow(
    linkText: String,
    onClick: () -> Unit,
    helpTitle: String,
    helpText: String,
    loading: Boolean = false,
    sizeText: String? = null,
) {
    val i18n = LocalI18n.current
    if (loading) {
        // While loading, the whole row, including the link, size and help, is replaced by a loader
        // with a fixed removing label, whichever action is running.
        Loader { SecondaryText(i18n.tr("Removing\u2026")) }
    } else {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Link(linkText, onClick = onClick)
            // Null and non-null sizes are told apart here, so an empty-looking size string would
            // still get its spacer.
            if (sizeText != null) {
                HSpacer(0.75.unit)
                SecondaryText(sizeText, style = MaterialTheme.typography.body1)
            }
            // This gap before the help icon is always added, whether or not a size is shown.
            HSpacer(1.unit)
            ContextHelp(helpTitle) {
                Text(helpText)
            }
        }
    }
}
