/*
 * Builds the project-actions dropdown for one local project as a flat list of menu items handed to
 * ItemMenu. The hide item and the file-manager item are always included, and an "Open with"
 * section is appended only when the project has more than one open target. Those targets come from
 * newOpenItems or openItems, depending on useNewInstallLocation. Picking a target that is not the
 * current default writes it into the settings state through update. The row whose key equals the
 * default key is drawn with a dimmed icon and a checkmark.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.NewOpenItem
import com.jetbrains.toolbox.datamodel.project.LocalProject
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.ProjectHide
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import kotlinx.coroutines.flow.update
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Checkmark as checkmark

// Action menu of a local project: hide it, show it in the file manager and, when there is
// more than one candidate, choose the application it is opened with by default.
@Composable
private fun ProjectMenu(
    project: LocalProject,
    useNewInstallLocation: Boolean
) {
    val settingsManager = LocalSettingsManager.current
    val i18n = LocalI18n.current

    // Both keys are computed on every call, even though each branch below compares item keys
    // against only one of them.
    val defaultOpenItemKey = defaultOpenItemKey(project)
    val newDefaultOpenItemKey = newDefaultOpenItemKey(project)

    val openLabel = if (useNewInstallLocation) {
        // With zero or one target there is nothing to choose, so the whole section, delimiter and
        // header included, becomes an empty list.
        if (project.newOpenItems.size > 1) {
            // Installed items come first, most recently modified project first, followed by
            // Available items sorted by displayName. For example, Installed A modified after
            // Installed B, plus Available D and C, gives A, B, C, D. An item that is neither
            // subtype passes neither filter and is not listed.
            listOf(MenuDelimiter(), MenuItem(i18n.tr("Open with:"))) +
                    (project.newOpenItems.filterIsInstance<NewOpenItem.Installed>().sortedByDescending { it.projectLastModified } +
                            project.newOpenItems.filterIsInstance<NewOpenItem.Available>().sortedBy { it.displayName })
                        .map { newOpenItem ->
                            MenuItem(
                                isHidden = false,
                                isDisabled = false,
                                callback = if (newOpenItem.key != newDefaultOpenItemKey && newOpenItem is NewOpenItem.Installed) {
                                    {
                                        // Reached only for an Installed item that is not the
                                        // current default. Available items and the default item
                                        // get a null callback, so clicking them records nothing.
                                        // Only the item's channelId is stored against the project
                                        // path.
                                        settingsManager.settings.update {
                                            it.setProjectDefaultOpenItem(
                                                project.path,
                                                newOpenItem.channelId
                                            )
                                        }
                                    }
                                } else null,
                                label = newOpenItem.displayName,
                                hint = {
                                    ImageFromData(
                                        newOpenItem.icon, null,
                                        modifier = Modifier.size(3.unit),
                                        alpha = if (newOpenItem.key == newDefaultOpenItemKey) ContentAlpha.medium else 1f
                                    )
                                    Spacer(Modifier.width(1.unit))
                                    Text(
                                        newOpenItem.displayName, modifier = Modifier.requiredWidth(192.dp)
                                    )
                                    Spacer(Modifier.width(1.unit))
                                    val isDefault = newOpenItem.key == newDefaultOpenItemKey
                                    if (isDefault) {
                                        // The checkmark marks the default row, whose icon is also
                                        // drawn at medium alpha.
                                        Icon(
                                            Icon.checkmark, "Selected",
                                            modifier = Modifier.size(2.unit)
                                        )
                                    } else {
                                        // A spacer of the checkmark's size keeps non-default rows
                                        // the same width as the default row.
                                        Spacer(Modifier.size(2.unit))
                                    }
                                }
                            )
                        }
        } else {
            listOf()
        }
    } else {
        // In this path the targets keep the order of project.openItems, with no sorting.
        if (project.openItems.size > 1) {
            listOf(MenuDelimiter(), MenuItem(i18n.tr("Open with:"))) +
                    project.openItems.map { openItem ->
                        MenuItem(
                            isHidden = false,
                            isDisabled = false,
                            callback = if (openItem.key != defaultOpenItemKey) {
                                {
                                    // In this path the default is stored as an
                                    // ApplicationIdAndChannel, built from the item's
                                    // applicationType and channelId.
                                    settingsManager.settings.update {
                                        it.setProjectDefaultOpenItem(
                                            project.path,
                                            ApplicationIdAndChannel(openItem.applicationType, openItem.channelId)
                                        )
                                    }
                                }
                            } else null,
                            label = openItem.title,
                            hint = {
                                Row(
                                    modifier = Modifier,
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The default target's icon uses ContentAlpha.medium, so it
                                    // looks dimmed next to the checkmark; every other icon stays
                                    // fully opaque.
                                    ImageFromData(openItem.icon, "Icon",
                                        modifier = Modifier.size(3.unit),
                                        alpha = if (openItem.key == defaultOpenItemKey) ContentAlpha.medium else 1f
                                    )
                                    Spacer(Modifier.width(1.unit))
                                    // requiredWidth holds the title at 192dp whatever the parent
                                    // allows, so the checkmark column lines up across rows with
                                    // titles of different lengths.
                                    Text(openItem.title, modifier = Modifier.requiredWidth(192.dp)
                                    )
                                    Spacer(Modifier.width(1.unit))

                                    val isDefault = openItem.key == defaultOpenItemKey
                                    if (isDefault) {
                                        Icon(
                                            Icon.checkmark, "Selected",
                                            modifier = Modifier.size(2.unit)
                                        )
                                    } else {
                                        // This keeps the trailing column the same 2-unit size as
                                        // the checkmark.
                                        Spacer(Modifier.size(2.unit))
                                    }
                                }
                            }
                        )
                    }
        } else {
            listOf()
        }
    }
    // One translated string serves as both the item label and the text beside the hotkey in its
    // hint.
    val hideLabel = i18n.tr("Hide project from Toolbox App")

    // The callback marks the project path as hidden in settings, and the hint pairs the label with
    // the ProjectHide hotkey.
    val hideDropdownItem = MenuItem(
        isHidden = false,
        isDisabled = false,
        callback = { settingsManager.settings.update { it.markProjectHidden(project.path, true) } },
        hint = { MenuItemWithHotkey(hideLabel, ProjectHide) },
        label = hideLabel)
    val osIntegrationManager = LocalOsIntegration.current
    // The label takes the file manager's name from the OS integration, and the callback asks that
    // same integration to open the project path.
    val openInFileManager = MenuItem(
        label = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegrationManager.fileManagerName),
        callback = { osIntegrationManager.openPath(project.path) })

    // Order is fixed: hide, then show in file manager, then either the open-with section
    // (delimiter, header, targets) or nothing.
    val items = listOf(hideDropdownItem, openInFileManager) + openLabel

    ItemMenu(i18n.tr("Project actions"), items)
}
