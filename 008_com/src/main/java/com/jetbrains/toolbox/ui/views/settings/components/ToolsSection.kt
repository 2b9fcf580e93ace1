/*
 * Renders the Tools settings block as a collapsible form. It pulls managers, the navigator and
 * translations from composition locals. Disk usage from the view model is collected as state, and
 * each size is formatted once per value before it reaches the child content composables. Every
 * toggle writes back by updating the settings flow with a copied settings object. The install
 * location goes through the shell launchers directory manager twice: once when a new value is
 * committed and again when its supporting text is computed.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import com.jetbrains.toolbox.StandardPaths
import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.orZero
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.util.getApplicationInstallPath
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalToolManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.formField
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.DiskUsageViewModel
import kotlinx.coroutines.flow.update
import okio.Path.Companion.toPath
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

/**
 * Takes disk usage only from the passed view model, while settings and every other dependency come
 * from composition locals. The caller must provide those locals.
 */
@Composable
fun ToolsSection(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    diskUsageViewModel: DiskUsageViewModel,
    expanded: Boolean = false,
) {
    val shellLaunchersDirectoryManager = LocalShellLaunchersDirectoryManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val toolManager = LocalToolManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Collecting as state makes the whole section recompose whenever the view model publishes new
    // disk usage, so all three sizes below stay current.
    val diskUsageState by diskUsageViewModel.state.collectAsState()
    val leftoverDiskUsage =
        diskUsageState.diskUsage.leftoverIDEDirectories.totalFileSize
    // Keyed on the size, so the formatted text is rebuilt only when the size value changes, not on
    // every recomposition.
    val humanizedLeftoverDiskUsage = remember(leftoverDiskUsage) { leftoverDiskUsage.toString(1) }

    // A missing download cache counts as zero, which also keeps the cache block at the end hidden.
    val downloadCacheSize = diskUsageState.diskUsage.downloadCache?.size.orZero()
    val humanizedDownloadCache = remember(downloadCacheSize) { downloadCacheSize.toString(1) }

    val backupDiskUsage = diskUsageState.diskUsage.backups.totalFileSize
    val humanizedBackupDiskUsage =
        remember(backupDiskUsage) { backupDiskUsage.toString(1) }

    CollapsibleSection(
        title = i18n.tr("Tools"),
        expanded = expanded,
        onClick = { onClick() },
        modifier = modifier
    ) {

        // Each preference below reads from this snapshot and writes through update, which applies
        // the copy to the latest flow value.
        val settings by settingsManager.settings.collectAsState()

        BooleanPreference(
            name = i18n.tr("Update all tools automatically"),
            value = settings.tools.updateAllAutomatically,
            onValueChange = { newValue ->
                settingsManager.settings.update {
                    // The nested copy replaces only this flag and keeps the other tool settings as
                    // they are.
                    it.copy(tools = it.tools.copy(updateAllAutomatically = newValue))
                }
            }
        )

        // Placeholder and default directory are the same string. The field therefore shows empty
        // text with the default as placeholder when the current path is the default.
        val defaultInstallLocation = StandardPaths.userInstallPath.toString()
        val placeholder = defaultInstallLocation
        val defaultDirectory = defaultInstallLocation
        val currentPath = getApplicationInstallPath(settings).toString()

        // An install path equal to the default is shown as empty input, so the placeholder carries
        // it.
        PathInput(
            value = if (currentPath == defaultDirectory) "" else currentPath,
            onValueChange = { newValue ->
                val newValueOrDefault = newValue.ifBlank { defaultDirectory }
                val directoryValidationResult =
                    shellLaunchersDirectoryManager.validateDirectory(newValueOrDefault)

                if (directoryValidationResult !is ShellLaunchersDirectoryValidationResults.NotDirectory) {
                    // A blank entry falls back to the default directory, so clearing the field
                    // resets the location. The change is applied for every validation result
                    // except NotDirectory, including error results such as NotInPath. The lambda
                    // returns empty text when the new value equals the default.
                    toolManager.changeInstallationDirectory(newValueOrDefault.toPath())
                }

                //empty input will reset the browser to the default path
                if (newValue == defaultDirectory) "" else newValue
            },
            actionName = i18n.tr("Change…"),
            title = i18n.tr("Tools install location"),
            placeholder = placeholder,
            supportingTextResolver = { input: String ->
                val inputOverrideActualValue = input.ifEmpty { defaultDirectory }
                when (val result =
                    shellLaunchersDirectoryManager.validateDirectory(inputOverrideActualValue)) {
                    is ShellLaunchersDirectoryValidationResults.Error -> {
                        // A NotInPath error produces no supporting text. Any other error shows its
                        // localized message.
                        if (result is ShellLaunchersDirectoryValidationResults.NotInPath)
                            null
                        else
                            result.message
                    }

                    // With no error text, macOS gets one more check: a path outside both the user
                    // and system install paths shows the Spotlight warning. For example, a
                    // directory contained in neither path on macOS yields the warning, while the
                    // same input on another OS yields no text.
                    ShellLaunchersDirectoryValidationResults.Valid -> null

                }?.localize(i18n) ?: if (OS.isMac() && !StandardPaths.userInstallPath.contains(
                        inputOverrideActualValue.toPath()
                    ) && !StandardPaths.systemInstallPath.contains(
                        inputOverrideActualValue.toPath()
                    )
                ) {
                    i18n.tr("Spotlight integration will not work in the selected directory")
                } else {
                    null
                }
            },
        )

        BooleanPreference(
            name = i18n.tr("Keep previous versions of tools to enable instant rollback"),
            value = settings.backupLimit > 0,
            onValueChange = { newValue ->
                settingsManager.settings.update {
                    // Stored as the channel history (backupLimit is channelHistory - 1): enabling
                    // stores 2 and disabling stores 1, a backup limit of 0.
                    val newBackupValue = if (newValue) 2 else 1
                    it.copy(channelHistory = newBackupValue)
                }
            },
            content = if (backupDiskUsage.isZero()) null else ({
                BackupsContent(i18n, diskUsageViewModel, diskUsageState, humanizedBackupDiskUsage)
            })
        )

        // The file association toggle exists only on Windows, so other platforms never show or
        // change this setting.
        if (OS.isWindows()) {
            BooleanPreference(
                name = i18n.tr("Associate files with tools"),
                value = settings.tools.createFileAssociations,
                onValueChange = { newValue ->
                    settingsManager.settings.update {
                        it.copy(tools = it.tools.copy(createFileAssociations = newValue))
                    }
                },
                description = {
                    AssociateFilesContent(i18n)
                }
            )
        }

        Column(
            modifier = Modifier.formField(FormFields.ShellScripts)
        ) {
            BooleanPreference(
                name = i18n.tr("Generate shell scripts"),
                value = settings.shellScripts.enabled,
                onValueChange = { newValue ->
                    settingsManager.settings.update {
                        it.copy(shellScripts = it.shellScripts.copy(enabled = newValue))
                    }
                }
            )

            FadeInOut(
                visible = settings.shellScripts.enabled,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
                onVisibilityChanged = { isContentVisible ->
                    if (isContentVisible) {
                        // When the shell scripts details finish appearing, the enclosing
                        // collapsible section scrolls them into view, so the newly shown content
                        // is not left off-screen.
                        this@CollapsibleSection.bringContentIntoView()
                    }
                }
            ) {
                ShellScriptsContent(shellLaunchersDirectoryManager, i18n, settingsManager)
            }
        }

        // Read once here and passed to the leftovers and cache blocks.
        val layoutDir = LocalLayoutDirection.current

        // Shown only while there are leftover IDE directories.
        FadeInOut(visible = diskUsageState.diskUsage.leftoverIDEDirectories.isNotEmpty()) {
            // Receives the formatted leftover size along with the statistics manager and
            // navigator.
            LeftoversContent(
                layoutDir,
                i18n,
                humanizedLeftoverDiskUsage,
                statisticsManager,
                navigator
            )
        }
        // Hidden whenever the cache size is zero, which includes the case of no cache at all.
        FadeInOut(visible = downloadCacheSize.isNotZero()) {
            CacheContent(
                layoutDir,
                diskUsageState,
                i18n,
                humanizedDownloadCache,
                diskUsageViewModel,
            )
        }
    }

}
