/*
 * Renders a settings card describing the running environment: a header row with a title and a link
 * that calls the caller's callback, then a vertical list of OS, CPU and RAM, storage and agent
 * build rows. Every row goes through AboutEnvironmentEntry, which takes its icon and text as
 * composable slots that receive a Modifier, so one shared layout sizes the icon and lines both up
 * by baseline. All visible strings come from LocalI18n, and the core and agent texts are cached
 * with remember keyed on their info objects. Icons load through Resources.painterFor and take the
 * content color as a tint unless drawn through ColoredEntryIcon.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.ui.Resources
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.settings.AboutEnvironmentState
import com.jetbrains.toolbox.viewmodel.settings.AgentInfo
import com.jetbrains.toolbox.viewmodel.settings.CoreInfo
import com.jetbrains.toolbox.viewmodel.settings.OsInfo
import com.jetbrains.toolbox.viewmodel.settings.StorageInfo
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * The header sits above the entry list, and the click callback is passed down unchanged, so the
 * card holds no state of its own and only shows what the state object gives it.
 */
@Composable
fun AboutEnvironmentCard(state: AboutEnvironmentState, onShowLogFilesClick: () -> Unit) {
    Column {
        Header(onShowLogFilesClick = onShowLogFilesClick)
        AboutEnvironmentEntryList(state)
    }
}

/**
 * Padding is chained onto the modifier the caller supplies, so any caller modifier is kept and the
 * padding is added after it.
 */
@Composable
private fun Header(modifier: Modifier = Modifier, onShowLogFilesClick: () -> Unit) {
    val i18n = LocalI18n.current
    HorizontalZebra(
        1.unit,
        modifier.padding(horizontal = 1.unit, vertical = 0.5.unit)
    ) {
        Text(i18n.tr("About environment"))
        Link(i18n.tr("Collect logs"), onClick = onShowLogFilesClick)
    }
}

@Composable
private fun AboutEnvironmentEntryList(state: AboutEnvironmentState) {
    // Rows appear in a fixed order of OS, core, storage and agent, with 1 unit between them and
    // the list inset 2 units on each side.
    VerticalZebra(
        1.unit,
        modifier = Modifier.padding(horizontal = 2.unit, vertical = 1.5.unit),
    ) {
        AboutOsEntry(state.os)
        AboutCoreEntry(state.core)
        AboutStorageEntry(state.storage)
        AboutAppEntry(state.agent)
    }
}

@Composable
private fun AboutOsEntry(osInfo: OsInfo) {
    // The OS name is trimmed before display, so a value like "  name  " shows as "name" and stray
    // spaces cannot push the text away from its icon.
    AboutEnvironmentEntry(
        icon = { modifier -> OsIcon(osInfo.type, modifier) },
        text = { modifier -> Text(osInfo.presentableName.trim(), modifier) },
    )
}

@Composable
private fun AboutCoreEntry(coreInfo: CoreInfo) {
    val i18n = LocalI18n.current
    AboutEnvironmentEntry(
        icon = { modifier -> EntryIcon(Resources.painterFor("hardware/cpu.svg"), modifier) },
        text = { modifier ->
            val text = remember(coreInfo) {
                // The text is rebuilt only when coreInfo changes. A recomposition with an equal
                // coreInfo reuses the cached string.
                val stringBuilder = StringBuilder()
                // A blank architecture is left out together with its separator, so the text never
                // starts with " • ".
                if (coreInfo.cpuArch.isNotBlank()) {
                    stringBuilder.append(
                        i18n.tr("{{cpuArch}}", "cpuArch" to coreInfo.cpuArch)
                    )
                    stringBuilder.append(" • ")
                }
                // trn picks the form from cpuCores: 1 gives "1 core", 8 gives "8 cores".
                stringBuilder.append(
                    i18n.trn(
                        "{{count}} core",
                        "{{count}} cores",
                        coreInfo.cpuCores,
                        "count" to coreInfo.cpuCores.toString()
                    )
                )
                // Null RAM drops this segment and its separator. For example, cpuArch "x64", 8
                // cores and no RAM yields "x64 • 8 cores".
                coreInfo.ramBytes?.let { ramInBytes ->
                    stringBuilder.append(" • ")
                    // The byte count is formatted by humanFileSize before it is put into the
                    // translated template.
                    stringBuilder.append(
                        i18n.tr(
                            "{{ramInBytes}} RAM",
                            "ramInBytes" to ramInBytes.humanFileSize(),
                        )
                    )
                }

                // With every part present, cpuArch "arm64" and 4 cores give "arm64 • 4 cores • "
                // followed by the formatted RAM and " RAM".
                stringBuilder.toString()
            }
            Text(text, modifier)
        }
    )
}

@Composable
private fun AboutStorageEntry(storageInfo: StorageInfo) {
    val i18n = LocalI18n.current
    // The storage text is not cached and is built again on each recomposition. The available
    // amount fills the first placeholder and the total fills the second.
    AboutEnvironmentEntry(
        icon = { modifier -> EntryIcon(Resources.painterFor("hardware/harddrive.svg"), modifier) },
        text = { modifier ->
            Text(
                i18n.tr(
                    "{{count}} available out of {{total}}",
                    "count" to storageInfo.availableBytes.humanFileSize(),
                    "total" to storageInfo.totalBytes.humanFileSize()
                ), modifier
            )
        }
    )
}

@Composable
private fun AboutAppEntry(agentInfo: AgentInfo) {
    val i18n = LocalI18n.current
    AboutEnvironmentEntry(
        icon = { modifier -> EntryIcon(Resources.painterFor("toolbox.svg"), modifier) },
        text = { modifier ->
            val text = remember(agentInfo) {
                // The build value is put into the template as it is, with no formatting.
                i18n.tr("Agent {{buildNumber}}", "buildNumber" to agentInfo.build)
            }
            Text(text, modifier)
        })
}

@Composable
private fun AboutEnvironmentEntry(
    icon: @Composable (Modifier) -> Unit,
    text: @Composable (Modifier) -> Unit,
) {
    // Icon and text are placed side by side with 0.75 unit between them.
    HorizontalZebra(0.75.unit) {
        // Aligning the icon by baseline, with the text given alignByBaseline, keeps each row's
        // icon and text on one line.
        alignedByBaseline {
            // The icon is fixed at 2 by 2 units whatever the painter's own size, so every row's
            // icon has the same footprint.
            icon(Modifier.size(2.unit))
        }
        text(Modifier.alignByBaseline())
    }
}

@Composable
private fun OsIcon(type: Os, modifier: Modifier = Modifier) {
    when (type) {
        // These logos are drawn untinted, keeping the painter's own colors. Windows is tinted with
        // the content color.
        Os.Linux, Os.Mac -> ColoredEntryIcon(Resources.painterFor("os-logo/linux.svg"), modifier)
        Os.Windows -> EntryIcon(Resources.painterFor("os-logo/windows.svg"), modifier)
    }
}

/**
 * The default tint reads LocalContentColor at the call site, so single-color icons follow the
 * surrounding text color. Pass null to keep the painter's colors.
 */
@Composable
private fun EntryIcon(
    painter: Painter,
    modifier: Modifier = Modifier,
    colorFilter: ColorFilter? = ColorFilter.tint(LocalContentColor.current)
) {
    // The null description marks the icon as decorative. The text beside it carries the meaning.
    Image(
        contentDescription = null,
        painter = painter,
        modifier = modifier,
        colorFilter = colorFilter
    )
}

/**
 * Only the tint is turned off here. Size, the decorative description and layout still go through
 * EntryIcon.
 */
@Composable
private fun ColoredEntryIcon(painter: Painter, modifier: Modifier = Modifier) {
    EntryIcon(painter, modifier, colorFilter = null)
}
