/*
 * Renders one row of the installed-tools list by filling the generic Tool slots: a title with an
 * optional help icon and badges, the icon, a cancellable description, and an actions area. The
 * row's background and outline come from two flags: focus, tracked locally through the modifier
 * chain, and the opening flag, collected from a StateFlow. A remote display setting from the list
 * view model is collected once and passed to both the icon and the description. For UpdateItem
 * states the actions area can add an Update button and a failure notice, and the details button is
 * always placed last.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.accessibleVersion
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.navigation.UpdateSelectedTool
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.jetbrains.crystal.Tooltip
import org.jetbrains.crystal.hotkeys.HotkeyTooltip

/**
 * When no openingState is passed, a new flow holding false is created for each toolState, so the
 * row looks and behaves as not opening.
 */
@Composable
internal fun InstalledTool(
    toolsListViewModel: ToolsListViewModel,
    toolState: InstalledToolViewState,
    i18n: I18n,
    modifier: Modifier = Modifier,
    openingState: StateFlow<Boolean> = remember(toolState) { MutableStateFlow(false) },
    lazyListState: LazyListState,
    itemIndex: Int,
    licenseUIEnabled: State<Boolean>
) {
    // Collecting the flow makes the row recompose when the flag changes; true hides the
    // description text and tints the background unless the row is focused.
    val opening = openingState.collectAsState().value
    // Collected once here so the icon and the description read the same value in each composition.
    val displayConfigurationByEnterpriseStatus = toolsListViewModel.displayRemoteConfigurationByEnterpriseStatus.collectAsState()
    // The key-less remember keeps the focus flag across toolState changes; the drawing and
    // background code below read it.
    val isFocused = remember { mutableStateOf(false) }

    Tool(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged {
                // Writing this state recomposes the row, which switches the outline and background
                // below.
                isFocused.value = it.isFocused
            }
            .padding(start = 3.25f.unit, end = 1.5f.unit, top = 1.25f.unit, bottom = 1.5f.unit)
            .drawBehind {
                // When unfocused the outline is drawn with zero width and a transparent color
                // rather than skipped, so the same draw call covers both cases.
                drawOutline(
                    cornerRadius = 8.dp,
                    borderWidth = if (isFocused.value) 1.dp else 0.dp,
                    color = if (isFocused.value) Color.ToolsItemOutline else Color.Transparent
                )
            }
            .background(if (isFocused.value) Color.ToolBackgroundActiveLine else if (opening) Color.ToolItemBackgroundOpening else Color.Transparent, shape = RoundedCornerShape(8.dp)),
        title = {
            ToolTitleFlowRow(
                title = { titleModifier ->
                    ItemTitle(
                        title = toolState.name,
                        modifier = titleModifier,
                        titleHint = toolState.vendor?.let { i18n.tr("by {{vendor}}", "vendor" to it) },
                        isVisible = toolState.isToolTitleIconVisible,
                        titleIcon = getTitleIconContent(
                            iconContent = { iconDescription ->
                                ToolTitleContextHelp(
                                    "${toolState.toolTitleIconTooltipText(i18n)} " +
                                        "[url]${toolState.helpUrl()}|${i18n.tr("Learn more")}[/url]", iconDescription
                                )
                            }
                        )
                    )
                },
                badges = { badgesRowModifier ->
                    ToolBadgesRow(
                        badgesRowModifier,
                        isBuilding = false, // InProgress
                        status = false,
                        isInstalledFromGlobal = licenseUIEnabled.value && toolState.licenseInfo?.type == LicenseType.GENERAL,
                        isInstalledFromPersonal = licenseUIEnabled.value && toolState.licenseInfo?.type == LicenseType.FALLBACK,
                        hasTitleOverride = toolState.isRenamed,
                        isUnmanaged = toolState.isUnmanaged,
                        isInstalled = true,
                        sendEventFus = remember(toolState) {
                            { fus ->
                                fus.setSource(FusEnums.UISource.TOOL_TAB)
                                // Every badge event is tagged with the tools-tab source and this
                                // tool's id and build; keying remember on toolState rebuilds the
                                // lambda when the row shows another tool.
                                fus.withTool(toolState.toolId, toolState.build)
                            }
                        }
                    )
                }
            )
        },
        icon = { size ->
            ToolIcon(
                toolState = toolState,
                size = size,
                displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus.value
            )
        },
        description = {
            ToolDescription(
                toolinfo = toolState.description,
                isTextHidden = opening,
                displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus.value,
                modifier = Modifier.padding(end = 1.5.unit),
                cancel = remember(toolsListViewModel, toolState) {
                    {
                        // Cancels by channel id, so it applies to whatever operation the view
                        // model tracks for that channel.
                        toolsListViewModel.cancel(toolState.channelId)
                    }
                }
            )
        },
        actions = {
            val updateItem = toolState as? InstalledToolViewState.UpdateItem

            if (toolState.isInProgress.collectAsState().value && updateItem != null) {
                // Reached only when the state is an UpdateItem and its isInProgress flow currently
                // holds true; otherwise no button is composed.
                val updateDistribution = updateItem.updateDistribution
                // The visible title stays generic; the semantics text further down names the tool
                // and target version for accessibility.
                val buttonTitle = i18n.tr("Update")
                // The button is enabled when there is no failure tooltip, or when the tooltip is
                // Dynamic and remindAboutCrossUpdates is true; for example, a Mandatory tooltip
                // disables it whatever the remind flag is.
                PrimaryButton(
                    onClick = remember(toolState) {
                        {
                            // The lambda captures updateItem, which is derived from toolState, so
                            // keying remember on toolState keeps both in step.
                            toolsListViewModel.quickUpdateCore(
                                it = toolState.channelId,
                                remindAboutCrossUpdates = updateItem.remindAboutCrossUpdates,
                            )
                        }
                    },
                    enabled = updateItem.failureReasonTooltip == null || (updateItem.failureReasonTooltip is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Dynamic && updateItem.remindAboutCrossUpdates),
                    buttonTitle = buttonTitle,
                    buttonModifier = Modifier.padding(
                        start = 2.5f.unit,
                        end = 0.5f.unit,
                    ),
                    progressState = toolsListViewModel.getProgressState(toolState.channelId),
                    isFocused = false,
                    fusEvent = null,
                    modifier = Modifier.padding(end = 1.5f.unit).semantics {
                        // The version goes through accessibleVersion before it is placed in the
                        // announced text.
                        text = AnnotatedString(i18n.tr("Update {{toolName}} to {{version}}", "toolName" to toolState.name, "version" to accessibleVersion(updateItem.distributionId.versionName)))
                    },
                    tooltipContent = {
                        UpdateTooltip(
                            updateDistribution = updateDistribution,
                            currentVersion = toolState.version,
                            build = toolState.build
                        )
                    },
                    tooltipExtendedContent = if (updateItem.buttonTooltip != null) {
                        {
                            // The extended tooltip slot is filled only when the item has a
                            // buttonTooltip; otherwise null is passed.
                            Tooltip {
                                // The stored tooltip is run through localize with i18n before
                                // display.
                                Text(localize(updateItem.buttonTooltip, i18n))
                            }
                        }
                    } else null,
                    hotkeyContent = {
                        HotkeyTooltip(
                            updateTooltipText(
                                updateDistribution = updateDistribution,
                                currentVersion = toolState.version,
                                build = toolState.build
                            ),
                            UpdateSelectedTool
                        )
                    },
                    toolbarStyle = false,
                    isOptionVisible = false,
                    jbExtensionId = null,
                    onJbExtensionIdClick = null,
                    fusButtonId = FusEnums.ButtonId.TOOL_UPDATE
                )
            }

            updateItem?.failureReasonTooltip?.let { tooltip ->
                Tooltip(
                    modifier = Modifier.padding(end = 1.5f.unit),
                    buttonContent = {
                        when (tooltip) {
                            is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Mandatory -> {
                                // The localized message is used only for the semantics text; the
                                // notice itself receives the unlocalized tooltip message.
                                val message = localize(tooltip.message, i18n)
                                // The accessibility text is set on the notice's modifier so screen
                                // readers read the localized message.
                                ToolUpdateFailedNotice(
                                    tooltip = tooltip.message,
                                    modifier = Modifier.semantics { text = AnnotatedString(message) }
                                )
                            }
                            is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Dynamic -> {
                                // The message depends on the current time
                                WithCurrentInstant {
                                    // Here the message is computed from the current instant and
                                    // handed to the notice without calling localize.
                                    ToolUpdateFailedNotice(tooltip = tooltip.getMessage(it))
                                }
                            }
                        }
                    },
                    tooltipContent = {
                        when (tooltip) {
                            is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Mandatory -> {
                                // A Mandatory tooltip has a fixed message, so it is localized
                                // directly with no time source.
                                TooltipText(text = localize(tooltip.message, i18n))
                            }
                            is InstalledToolViewState.UpdateItem.FailureReasonTooltip.Dynamic -> {
                                // The hover text is recomputed from the current instant, matching
                                // the notice in the button content.
                                WithCurrentInstant {
                                    // Unlike the notice above, the hover text is localized before
                                    // display.
                                    TooltipText(text = localize(tooltip.getMessage(it), i18n))
                                }
                            }
                        }
                    }
                )
            }

            ToolDetailsButton(
                toolState = toolState,
                itemIndex = itemIndex,
                lazyListState = lazyListState,
                onCloseFusName = ToolActionStateChange.Close("List Button"),
                onPreviewFusName = ToolActionStateChange.Preview("List Button"),
                sendEventFus = null,
                fusButtonId = FusEnums.ButtonId.TOOL_LEFT_CLICK
            )
        }
    )
}
