/*
 * Renders the Tools part of the settings screen as a collapsible section with toggles for updates,
 * rollback and platform-specific options, the install location, shell script generation, and
 * disk-usage cleanup rows. Managers come from composition locals. The settings and disk-usage
 * flows are collected as Compose state, so any change to them recomposes the section. Each toggle
 * writes back by atomically updating the settings flow with a copied settings object, and that new
 * value then flows back in as state. Several rows appear only on a given OS or while some state
 * holds. Buttons hand their work to the OS integration, the settings manager, the navigator or the
 * disk-usage provider.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection

import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.ui.LocalDiskUsage
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalShellLaunchersDirectoryManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.components.form.formField
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlin.io.path.Path

import kotlinx.coroutines.flow.update

import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition

/**
 * Whether the section is open is owned by the caller. The section itself is drawn from `expanded`,
 * and `onClick` is only forwarded, so the parent must flip `expanded` for a click to have any
 * visible effect.
 */
@Composable
fun ToolsSection(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    expanded: Boolean = false
) {
    // Composition locals resolve to whatever an enclosing provider supplied. They must be read
    // here, in composable scope, and not inside the click lambdas below.
    val shellLaunchersDirectoryManager = LocalShellLaunchersDirectoryManager.current
    val statisticsManager = LocalStatisticsManager.current
    val settingsManager = LocalSettingsManager.current
    val navigator = LocalNavigator.current
    val diskSize = LocalDiskUsage.current
    val i18n = LocalI18n.current

    // Both flows are collected as state, so every emission recomposes this section. The toggles
    // below always read `settings` from here rather than caching values, so the UI follows changes
    // made from other places too.
    val diskUsage by diskSize.diskUsage.collectAsState()
    val settings by settingsManager.settings.collectAsState()
    // Without keys, `remember` keeps one derived state for the life of this composition.
    // `derivedStateOf` re-reads `diskUsage` and recomputes the text only when that state changes.
    // Readers recompose only if the formatted string differs.
    val humanizedDiskUsage by remember {
        // Null `directoryInfo` entries count as 0 bytes. For example, entries of 300 bytes, null
        // and 700 bytes sum to 1000 before formatting. An empty list sums to 0, but the row that
        // shows this value is hidden in that case.
        derivedStateOf { humanFileSize(diskUsage.leftoverIDEDirectoryInfo.sumOf { it.directoryInfo?.size ?: 0L }, 1) }
    }
    // Follows the same pattern as the leftover total, but formats the single cache byte count from
    // the same `diskUsage` state.
    val humanizedDownloadCache by remember {
        derivedStateOf { humanFileSize(diskUsage.downloadCacheBytes, 1) }
    }

    // `isOpen` is taken straight from `expanded`, so this section holds no open or closed state of
    // its own.
    CollapsibleSection(
        title = i18n.tr("Tools"),
        onClick = onClick,
        modifier = modifier,
        isOpen = expanded
    ) {
        // Update tools automatically
        BooleanPreference(
            label = i18n.tr("Update all tools automatically"),
            value = settings.tools.updateAllAutomatically,
            onValueChange = { newValue ->
                settingsManager.settings.update { it.copy(tools = it.tools.copy(updateAllAutomatically = newValue)) }
            }
        )

        // Installation location
        val osIntegration = LocalOsIntegration.current
        // Converted to a string once per recomposition. The OPEN, COPY and CHANGE buttons each
        // rebuild a `Path` from this same string, so all three act on the location that is
        // currently displayed.
        val installLocation = settings.getApplicationInstallPath().toString()
        // The description states that a new location affects only new installations. This field
        // only displays the path; `pickFolder` is the call that starts a change.
        Field(
            label = {
                Text(
                    text = i18n.tr("Installation location"),
                    color = JBTheme.colors.text.primaryForeground
                )
            },
            value = {
                Text(
                    text = installLocation,
                    color = JBTheme.colors.text.secondaryForeground
                )
            },
            actions = {
                Button(
                    label = i18n.tr("OPEN"),
                    onClick = {
                        osIntegration.viewInFileManager(
                            path = Path(installLocation),
                            label = "Installation location"
                        )
                    }
                )

                Button(
                    modifier = Modifier.padding(start = HORIZONTAL_SPACE_UNIT),
                    label = i18n.tr("COPY"),
                    onClick = { osIntegration.copyPathToClipboard(Path(installLocation), "Installation location") }
                )

                Button(
                    modifier = Modifier.padding(start = HORIZONTAL_SPACE_UNIT),
                    label = i18n.tr("CHANGE"),
                    onClick = {
                        osIntegration.pickFolder(
                            Path(installLocation),
                            "Jetbrains Toolbox Apps folder",
                            "toolbox-move-apps"
                        )
                    }
                )
            },
            description = {
                Text(
                    text = i18n.tr("Changing the installation location applies only to new tool installations"),
                    color = JBTheme.colors.text.secondaryForeground
                )
            }
        )

        // Keep previous versions of tools
        BooleanPreference(
            label = i18n.tr("Keep previous versions of tools to enable instant rollback"),
            value = settings.channelHistory > 1,
            onValueChange = { enableRollback ->
                settingsManager.settings.update {
                    // The toggle collapses `channelHistory` to on or off. A stored value of 3
                    // shows as on; switching it off writes 1, and switching it back on writes 2,
                    // not 3.
                    it.copy(channelHistory = if (enableRollback) 2 else 1)
                }
            }
        )

        // Shown only on macOS, and only while the internal `useNewInstallLocation` flag is false.
        // When the row is hidden, the stored `restartDockWhenUpdated` value stays as it was.
        if (OS.isMac() && !settings.`internal`.useNewInstallLocation) {
            BooleanPreference(
                label = i18n.tr("Reload Dock after update"),
                description = i18n.tr("If there are pinned tools in Dock, reload Dock after update to refresh them"),
                value = settings.tools.restartDockWhenUpdated,
                onValueChange = { newValue ->
                    settingsManager.settings.update { it.copy(tools = it.tools.copy(restartDockWhenUpdated = newValue)) }
                }
            )
        }

        // Windows-only toggle. Unlike the other preferences, its description is a composable slot
        // rather than a plain string, so a multi-line translated text can be rendered.
        if (OS.isWindows()) {
            BooleanPreference(
                label = i18n.tr("Associate files with tools"),
                description = {
                    Text(
                        text = i18n.tr(
                            """
                                The file type update takes a couple of minutes and is disabled by default. 
                                After enabling the option, the change will be applied the next time Toolbox App starts for the first time.
                                You will need to restart Toolbox App.
                            """.trimIndent()
                        ),
                        color = JBTheme.colors.text.secondaryForeground
                    )
                },
                value = settings.tools.createFileAssociations,
                onValueChange = { newValue ->
                    settingsManager.settings.update { it.copy(tools = it.tools.copy(createFileAssociations = newValue)) }
                }
            )
        }

        // Groups the shell-script toggle, its path field and the two disk-usage rows under the
        // `FormFields.ShellScripts` form-field marker, so they share one vertical column.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.formField(FormFields.ShellScripts)
        ) {

            // Writes only the `enabled` flag through a nested copy. The path field below reacts to
            // the new value through the collected `settings` state, not through this callback.
            BooleanPreference(
                label = i18n.tr("Generate shell scripts"),
                value = settings.shellScripts.enabled,
                onValueChange = { enabled ->
                    settingsManager.settings.update { it.copy(shellScripts = it.shellScripts.copy(enabled = enabled)) }
                }
            )

            // The path field expands in while shell scripts are enabled and shrinks away when they
            // are not. `ensureVisible` is forwarded from the enclosing scope.
            FadeInOut(
                visible = settings.shellScripts.enabled,
                enter = defaultVerticalExpandTransition,
                exit = defaultVerticalShrinkTransition,
                ensureVisible = { ensureVisible(it) }
            ) {

                // The displayed path comes from the shell-launchers directory manager, not from
                // `settings`. It therefore reflects that manager's `usersBinPath` at recomposition
                // time.
                Field(
                    modifier = Modifier.padding(start = SPACE_UNIT),
                    label = {
                        Text(
                            text = i18n.tr("Path"),
                            color = JBTheme.colors.text.primaryForeground
                        )
                    },
                    value = {
                        Text(
                            text = shellLaunchersDirectoryManager.usersBinPath.toString(),
                            color = JBTheme.colors.text.secondaryForeground
                        )
                    },
                    actions = {
                        Button(
                            label = i18n.tr("OPEN"),
                            onClick = { settingsManager.openShellScriptLocation() }
                        )
                        if (settingsManager.isCustomShellScriptLocationEnabled()) {
                            // CHANGE and RESET exist only while
                            // `isCustomShellScriptLocationEnabled()` returns true, whereas OPEN
                            // and HELP are always present. That check is re-evaluated on each
                            // recomposition of this slot.
                            Button(
                                label = i18n.tr("CHANGE"),
                                modifier = Modifier.padding(start = SPACE_UNIT),
                                onClick = { settingsManager.showShellScriptLocation() }
                            )

                            Button(
                                label = i18n.tr("RESET"),
                                modifier = Modifier.padding(start = SPACE_UNIT),
                                onClick = { settingsManager.resetShellScriptLocation() }
                            )
                        }

                        Button(
                            label = i18n.tr("HELP"),
                            modifier = Modifier.padding(start = SPACE_UNIT),
                            onClick = { settingsManager.showHelpForAutomation() }
                        )
                    },
                    contentAlignment = CenterVertically
                )
            }


            val layoutDirection = LocalLayoutDirection.current
            // Appears only while the disk-usage provider reports at least one leftover directory.
            // CLEAN UP records the statistics event first and then navigates to the cleanup
            // screen, so the click is logged even though the screen changes right away.
            FadeInOut(visible = diskUsage.leftoverIDEDirectoryInfo.isNotEmpty()) {
                Field(
                    modifier = Modifier.padding(start = SPACE_UNIT, top = VERTICAL_SPACE_UNIT),
                    label = {
                        Text(
                            text = i18n.tr("Leftover directories"),
                            color = JBTheme.colors.text.primaryForeground
                        )
                    },
                    value = {
                        Text(
                            text = i18n.tr("%s on the disk", humanizedDiskUsage),
                            color = JBTheme.colors.text.secondaryForeground
                        )
                    },
                    actions = {
                        Button(
                            label = i18n.tr("CLEAN UP"),
                            onClick = {
                                statisticsManager.cleanUpLeftoverDirectoryClicked()
                                navigator.show(Screen.Cleanup)
                            }
                        )
                    },
                    contentAlignment = CenterVertically
                )
            }

            // Visible only while the cache byte count is above 0. CLEAN UP calls the disk-usage
            // provider directly. If its flow then reports 0, this row fades out without any
            // navigation.
            FadeInOut(visible = diskUsage.downloadCacheBytes > 0L) {
                Field(
                    modifier = Modifier.padding(start = SPACE_UNIT),
                    label = {
                        Text(
                            text = i18n.tr("Download cache"),
                            color = JBTheme.colors.text.primaryForeground
                        )
                    },
                    value = {
                        Text(
                            text = i18n.tr("%s on the disk", humanizedDownloadCache),
                            color = JBTheme.colors.text.secondaryForeground
                        )
                    },
                    actions = {
                        Button(
                            label = i18n.tr("CLEAN UP"),
                            onClick = { diskSize.cleanUpDownloadCache() }
                        )
                    },
                    contentAlignment = CenterVertically
                )
            }
        }
    }
}
