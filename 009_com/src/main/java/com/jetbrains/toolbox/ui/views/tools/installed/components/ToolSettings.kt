/*
 * Two composables render the settings panel of an installed tool: an automatic-update toggle, an
 * "Update to" quality radio group, a "Keep using version" toggle, a configuration section, and an
 * uninstall link that opens a confirmation dialog. ToolSettings reads a raw model entry and saves
 * each change itself with applicationManager.saveChannelSettings inside a launched coroutine.
 * InstalledToolSettings draws a prepared view state and forwards every change to methods of the
 * view model. In both, a remembered nullable uninstall-info state is set by the uninstall click,
 * passed to UninstallToolDialog, and cleared by both of the dialog's callbacks.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.ToolUninstallInfo
import com.jetbrains.toolbox.ui.components.UninstallToolDialog
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.geometry.unit

/**
 * Builds the controls straight from the model entry, so every write copies tool.settings or a
 * default ChannelSettings and changes only the edited field.
 */
@Composable
fun ToolSettings(tool: ApplicationManagerModelLocalEntryModel) {
    val applicationManager = LocalApplicationManager.current
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Null means no uninstall has been requested; the uninstall click fills it with the tool's
    // name, application type and channel id.
    var uninstallingTool: ToolUninstallInfo? by remember { mutableStateOf(null) }

    // Both callbacks reset the state to null; onOk also calls navigator.back() to leave this
    // settings screen.
    UninstallToolDialog(
        toolInfo = uninstallingTool,
        onOk = {
            uninstallingTool = null
            navigator.back()
        },
        onCancel = {
            uninstallingTool = null
        }
    )

    // Provides 400L as LocalOnInputEventDelay to the controls in this block only; the uninstall
    // text below sits outside it.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
        // Null settings or a null installedViaLink count as not installed via link, so these
        // controls still show; only an explicit true hides them.
        if (tool.settings?.installedViaLink != true) {
            BooleanPreference(
                label = i18n.tr("Install updates automatically"),
                value = tool.settings?.installAutomatically ?: false,
                onChange = { value ->
                    applicationManager.launch {
                        // Copies the existing settings so their other fields are kept, or starts a
                        // fresh ChannelSettings holding only the new flag when there are none.
                        applicationManager.saveChannelSettings(
                            tool.feedItem.applicationType,
                            tool.channelId,
                            (tool.settings?.copy(installAutomatically = value) ?: ChannelSettings(
                                installAutomatically = value
                            ))
                        )
                    }
                }
            )

            // A single quality level offers no choice, so the group needs at least two levels.
            if (tool.filter.quality.levels.size > 1) {
                Field(
                    label = {
                        Label(i18n.tr("Update to"))
                    },
                    content = {
                        val highestLevel = tool.filter.quality.levels.last()
                        val items = tool.filter.quality.levels.map {
                            // The radio value is the level object itself; a description gets the
                            // warning color only when its order equals the last level's order,
                            // e.g. with orders 0, 1, 2 only order 2 is colored.
                            RadioItem(
                                label = i18n.tr(it.item.name),
                                value = it,
                                description = i18n.tr(it.item.description),
                                descriptionColor = if (it.item.order == highestLevel.item.order) {
                                    WARNING_TEXT_COLOR.current
                                } else {
                                    null
                                }
                            )
                        }
                        RadioButtonGroup(
                            items = items,
                            selected = tool.filter.quality.levels.find { it.selected },
                            modifier = Modifier.padding(start = 20.dp),
                            onSelected = {
                                applicationManager.launch {
                                    // Falls back to a default ChannelSettings, then replaces only
                                    // filter.quality with the chosen level's item.
                                    val settings = tool.settings ?: ChannelSettings()
                                    applicationManager.saveChannelSettings(
                                        tool.feedItem.applicationType,
                                        tool.channelId,
                                        settings.copy(
                                            filter = settings.filter.copy(
                                                quality = it.item
                                            )
                                        )
                                    )
                                }
                            }
                        )
                    }
                )
            }

            // Checked while the filter's majorVersion entry is selected; the label shows the feed
            // item's current major version name.
            BooleanPreference(
                label = i18n.tr("Keep using {{version}}", "version" to tool.feedItem.majorVersion.name),
                value = tool.filter.majorVersion.selected,
                onChange = { keepUsingCurrentMajorVersion ->
                    applicationManager.launch {
                        // Checking pins the filter to the feed item's major version; unchecking
                        // writes null, which removes the pin.
                        val settings = tool.settings ?: ChannelSettings()
                        applicationManager.saveChannelSettings(
                            tool.feedItem.applicationType,
                            tool.channelId,
                            settings.copy(
                                filter = settings.filter.copy(
                                    majorVersion = if (keepUsingCurrentMajorVersion) {
                                        tool.feedItem.majorVersion
                                    } else {
                                        null
                                    }
                                )
                            )
                        )
                    }
                },
                description = i18n.tr("Ignore updates after the current version")
            )
        }

        // Sits outside the installedViaLink check, so it is shown for link installs as well.
        ConfigurationSection(tool)
    }

    // With indication set to null the clickable text shows no press feedback; the source is
    // remembered so it survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    Text(
        text = i18n.tr("Uninstall…"),
        modifier = Modifier
            .padding(start = APP_HORIZONTAL_PADDING, top = 3.unit)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button
            ) {
                // Logs the toolSettings counter with the UNINSTALL action and MOUSE generator
                // before the dialog state is set.
                statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                    setAction(FusEnums.UIAction.UNINSTALL)
                    setGenerator(FusEnums.UIGenerator.MOUSE)
                }
                // Assigning the state triggers recomposition, which passes this info to
                // UninstallToolDialog above.
                uninstallingTool = ToolUninstallInfo(
                    name = tool.feedItem.name,
                    applicationType = tool.feedItem.applicationType,
                    channelId = tool.channelId
                )
            }
            .pointerHoverIcon(PointerIcon.Hand),
        color = MaterialTheme.colors.onError
    )
}

/**
 * Takes ready-made display values from the view state and wires each control to a model method, so
 * no saving logic lives here.
 */
@Composable
fun InstalledToolSettings(settings: InstalledToolSettingsViewState, model: InstalledToolMetaViewModel) {
    val statisticsManager = LocalStatisticsManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Holds the uninstall request for this variant; null while no uninstall is pending.
    var uninstallingTool: NewToolUninstallInfo? by remember { mutableStateOf(null) }

    // onOk clears the state, runs model.uninstall() and only then navigates back;
    // model::canUninstall is passed through to the dialog.
    UninstallToolDialog(
        toolInfo = uninstallingTool,
        canUninstall = model::canUninstall,
        onOk = {
            uninstallingTool = null
            model.uninstall()
            navigator.back()
        },
        onCancel = {
            uninstallingTool = null
        }
    )

    // Same 400L input delay as in ToolSettings, applied to the preference controls only.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
        BooleanPreference(
            label = i18n.tr("Install updates automatically"),
            value = settings.installUpdatesAutomatically,
            onChange = model::installUpdatesAutomaticallyChanged
        )

        // Shown for any non-empty option list, because the view state decides which options exist.
        if (settings.updateToOptions.isNotEmpty()) {
            Field(
                label = {
                    Label(i18n.tr("Update to"))
                },
                content = {
                    RadioButtonGroup(
                        items = settings.updateToOptions.map { option ->
                            RadioItem(
                                label = option.text,
                                value = option.order,
                                description = option.description,
                                descriptionColor = if (option.warning) {
                                    // The warning color comes from the option's own flag rather
                                    // than being worked out here. The radio value is option.order,
                                    // so selectedUpdateToOption is compared against these order
                                    // values.
                                    WARNING_TEXT_COLOR.current
                                } else {
                                    null
                                }
                            )
                        },
                        selected = settings.selectedUpdateToOption,
                        modifier = Modifier.padding(start = 20.dp),
                        onSelected = model::updateToOptionSelected
                    )
                }
            )
        }

        // The whole toggle is left out when the view state gives no version name.
        settings.keepUsingVersionName?.let { keepUsingVersionName ->
            BooleanPreference(
                label = i18n.tr("Keep using {{version}}", "version" to keepUsingVersionName),
                value = settings.keepUsingVersionToggle,
                onChange = model::keepUsingVersionToggleChanged,
                description = i18n.tr("Ignore updates after the current version")
            )
        }

        // Receives both the configuration state and the model, so its changes can also reach the
        // model.
        ConfigurationSection(settings.configurationSection, model)
    }

    // error = true marks the link as destructive; the click logs the same counter as ToolSettings,
    // then reads the title from model.state.value at that moment to build the uninstall info.
    LinkButton(
        text = i18n.tr("Uninstall…"),
        onClick = {
            statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                setAction(FusEnums.UIAction.UNINSTALL)
                setGenerator(FusEnums.UIGenerator.MOUSE)
            }
            uninstallingTool = NewToolUninstallInfo(
                channelId = settings.channelId,
                name = model.state.value.title
            )
        },
        modifier = Modifier.padding(start = APP_HORIZONTAL_PADDING, top = 3.unit),
        error = true
    )
}
