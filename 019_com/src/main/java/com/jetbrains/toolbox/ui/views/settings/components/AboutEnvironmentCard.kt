/*
 * Renders a settings card about the machine the app runs on. It shows a header row with a title
 * and a link that calls the caller's log-collection callback, followed by entries for the
 * operating system, CPU and memory, disk space, and agent build. Every entry uses the same
 * icon-plus-text row, which lines both slots up on a shared baseline. The CPU and storage entries
 * add a warning icon with a tooltip when their state carries a low-resource warning.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.platform.images.internal.ThirdPartyImageKeys
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

@Composable
fun AboutEnvironmentCard(
    state: AboutEnvironmentState,
    onShowLogFilesClick: () -> Unit,
) {
    Column {
        Header(onShowLogFilesClick = onShowLogFilesClick)
        AboutEnvironmentEntryList(state)
    }
}

@Composable
private fun Header(modifier: Modifier = Modifier, onShowLogFilesClick: () -> Unit) {
    val i18n = LocalI18n.current

    HorizontalZebra(
        1.unit,
        modifier = modifier.padding(horizontal = 1.unit, vertical = 0.5.unit)
    ) {
        Text(i18n.tr("About environment"))

        Link(
            text = i18n.tr("Collect logs"),
            onClick = onShowLogFilesClick,
        )
    }
}

@Composable
private fun AboutEnvironmentEntryList(state: AboutEnvironmentState) {
    VerticalZebra(1.unit, modifier = Modifier.padding(horizontal = 2.unit, vertical = 1.5.unit)) {
        with(state) {
            // The call order sets the top-to-bottom order of the entries in the vertical list.
            AboutOsEntry(os)
            AboutCoreEntry(core)
            AboutStorageEntry(storage)
            AboutAppEntry(agent)
        }
    }
}

@Composable
private fun AboutOsEntry(osInfo: OsInfo) {
    AboutEnvironmentEntry(
        icon = { modifier ->
            Icon(getIcon(osInfo.type), modifier = modifier)
        },
        text = { modifier ->
            Text(osInfo.presentableName.trim(), modifier = modifier)
        }
    )
}

@Composable
private fun AboutCoreEntry(coreInfo: CoreInfo) {
    val i18n = LocalI18n.current

    AboutEnvironmentEntry(
        icon = {
            CpuIcon(modifier = it)
        },
        text = { modifier ->
            val text = remember(coreInfo) {
                // The string is rebuilt only when a different coreInfo instance arrives, not on
                // every recomposition.
                buildString {
                    // A blank architecture drops both the architecture and its separator, so the
                    // text starts with the core count. For example, arch "x64", 8 cores and no RAM
                    // value gives "x64 • 8 cores".
                    if (coreInfo.cpuArch.isNotBlank()) {
                        append(i18n.tr("{{cpuArch}}", "cpuArch" to coreInfo.cpuArch))
                        append(" \u2022 ")
                    }
                    // trn picks the singular or plural form from cpuCores: 1 gives "1 core" and 8
                    // gives "8 cores" in the untranslated forms.
                    append(i18n.trn("{{count}} core", "{{count}} cores", coreInfo.cpuCores, "count" to coreInfo.cpuCores.toString()))

                    // When ramBytes is null, the separator is skipped along with the RAM text, so
                    // the line never ends with a dangling bullet.
                    if (coreInfo.ramBytes != null) {
                        append(" \u2022 ")
                        append(i18n.tr("{{ramInBytes}} RAM", "ramInBytes" to humanFileSize(coreInfo.ramBytes)))
                    }
                }
            }
            Text(text, modifier = modifier)

            if (coreInfo.lowResourceWarning != null) {
                // The warning icon appears only when a warning exists, and the warning text
                // becomes its tooltip.
                TooltipArea(
                    tooltip = coreInfo.lowResourceWarning,
                ) {
                    WarningIcon()
                }
            }
        },
    )
}

@Composable
private fun AboutStorageEntry(storageInfo: StorageInfo) {
    val i18n = LocalI18n.current

    AboutEnvironmentEntry(
        icon = { modifier ->
            DriveIcon(modifier = modifier)
        },
        text = { modifier ->
            Text(
                i18n.tr(
                    "{{count}} available out of {{total}}",
                    "count" to humanFileSize(storageInfo.availableBytes),
                    "total" to humanFileSize(storageInfo.totalBytes),
                ),
                modifier = modifier,
            )

            if (storageInfo.lowResourceWarning != null) {
                // Mirrors the CPU entry: a non-null storage warning adds a warning icon whose
                // tooltip is the warning text.
                TooltipArea(
                    tooltip = storageInfo.lowResourceWarning,
                ) {
                    WarningIcon()
                }
            }
        },
    )
}

@Composable
private fun AboutAppEntry(agentInfo: AgentInfo) {
    val i18n = LocalI18n.current

    AboutEnvironmentEntry(
        icon = {
            ActionIcon(it, CrystalIcons.UTProduct)
        },
        text = { modifier ->
            val text = remember(agentInfo) {
                // Keyed on agentInfo, so the translated label is recomputed only when the agent
                // info changes.
                i18n.tr("Agent {{buildNumber}}", "buildNumber" to agentInfo.build)
            }
            Text(text, modifier = modifier)
        }
    )
}

@Composable
private fun AboutEnvironmentEntry(
    icon: @Composable (modifier: Modifier) -> Unit,
    text: @Composable (modifier: Modifier) -> Unit
) {
    // Icon and text sit in one row with a 0.75-unit gap.
    HorizontalZebra(0.75.unit) {
        // The icon gets a plain Modifier inside alignedByBaseline, while the text receives
        // alignByBaseline. Together these line the icon up with the text's baseline.
        alignedByBaseline {
            icon(Modifier)
        }

        text(Modifier.alignByBaseline())
    }
}

/**
 * Windows has its own image key, and Linux and Mac share one. Because the when has no else branch,
 * it compiles only while these cases cover every Os value.
 */
private fun getIcon(os: Os) = when (os) {
    Os.Windows -> ThirdPartyImageKeys.windows
    Os.Linux,
    Os.Mac,
        -> ThirdPartyImageKeys.linux
}
