package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.HoverableIcon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import androidx.compose.foundation.Indication
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.assets.vector.information
import org.jetbrains.crystal.Icon
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.ContextHelpImageSize
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.ProgressDetailsTooltipArea
import com.jetbrains.toolbox.ui.components.layout.ItemContentFlow
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolStatusViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.ToolStatusViewState.ProgressIndication
import org.jetbrains.crystal.Link
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.collectAsState
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.datetime.LocalDateTime
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.theme.CrystalPalette
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.EaseInOut
import androidx.compose.animation.core.TweenSpec
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.traversalIndex
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.animations.defaultTween
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.ui.components.RenderProgress
import com.jetbrains.toolbox.viewmodel.progress.ActionProgressViewModel
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.layout.onGloballyPositioned
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.decorations.onSecondaryClick
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.State
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.center
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.theme.WithContentColor
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import org.jetbrains.crystal.MenuItem
import com.jetbrains.toolbox.ui.components.StandardBadges
import org.jetbrains.crystal.layout.HorizontalZebra
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import org.jetbrains.crystal.Button
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role

@Composable
fun AvailableTool(
    availableTool: AvailableToolViewState,
    isRemote: Boolean,
    parentToggling: Boolean,
    licenseUIEnabled: Boolean,
    modifier: Modifier = Modifier,
    onRevealed: () -> Unit,
    install: (AvailableToolInstallation) -> Unit
) {
    // Licensed and fallback are mutually exclusive, and both are false when the license UI is off
    // or the tool has no license info.
    val licensed = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.GENERAL
    val fallback = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.FALLBACK
    // The context menu starts closed and opens on a secondary click.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current
    val statistics = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val remDevId = LocalRemoteEnvironmentId.current
    val windowId = LocalWindowId.current.name

    // Hover state is read from the same source passed to Tool, so primary actions follow the row's
    // hover.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered = interactionSource.collectIsHoveredAsState()

    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density

    // A tool with no freshness period counts as neither new nor revealable.
    val isNew = availableTool.freshnessPeriod?.isFresh ?: false
    val canBeRevealed = availableTool.freshnessPeriod?.canBeUpgradedTo(Freshness.Revealed) ?: false

    val itemContentPadding = AvailableToolItemPadding

    Tool(
        title = { availableToolContent(availableTool, i18n, isNew, licensed, fallback) },
        accessibleContent = availableTool.accessibleContent.localize(i18n),
        modifier = modifier
            .onSecondaryClick { contextMenuExpandedState.value = true }
            .run {
                // Position is tracked only for new tools that can still be revealed
                if (parentToggling.not() && isNew && canBeRevealed) {
                    // Remembered per density, viewport height and callback, so recomposition keeps
                    // the same positioning callback unless one of these changes.
                    onGloballyPositioned(remember(density, viewportHeight, onRevealed) {
                        { coordinates -> onToolPositioned(density, viewportHeight, onRevealed, coordinates) }
                    })
                } else this
            },
        contentPadding = itemContentPadding,
        interactionSource = interactionSource,
        icon = {
            availableToolIcon(availableTool, it)
        },
        onClick = remember(statistics, availableTool, windowId, navigator, remDevId) {
            {
                // Rebuilt only when one of the captured keys changes.
                openAvailableTool(statistics, navigator, remDevId, availableTool, windowId)
            }
        },
        action = {
            AvailableToolDescription(
                availableTool, isRemote, contextMenuExpandedState,
                onInstallRequest = { install(AvailableToolInstallation(false)) },
                onInstallUnmanagedRequest = { install(AvailableToolInstallation(true)) },
            )
            subscriptionContentTool(isHovered)
        }
    )
}


private fun logSubscriptionAndOpen(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    subscription: SubscriptionViewState,
    windowId: String
) {
    // The event is always logged before navigating, and both happen on every call.
    statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptions) {
        logSubscriptionAction(subscription, windowId)
    }
    navigator.navigate(Screen.Subscription(subscription.id))
}

@Composable
private fun RowScope.subscriptionContentTool(isHovered: State<Boolean>) {
    ToolAction(isHovered = isHovered.value)
}

@Composable
private fun availableToolContent(
    availableTool: AvailableToolViewState,
    i18n: I18n,
    isNew: Boolean,
    licensed: Boolean,
    fallback: Boolean
) {
    SpacedColumn(spacing = 1.unit, modifier = Modifier.width(220.dp)) {
        ToolTitleFlowRow(
            title = {
                ItemTitle(
                    title = availableTool.name,
                    modifier = it,
                    description = availableTool.vendor?.let { vendor -> i18n.tr("by {{vendor}}", "vendor" to vendor) },
                    displayIcon = availableTool.isToolTitleIconVisible,
                    icon = getTitleIconContent { iconDescription ->
                        val helpText =
                            availableTool.toolTitleIconTooltipText(i18n) + " [url]" + availableTool.helpUrl() + "|" + i18n.tr("Learn more") + "[/url]"
                        // The help text ends with a "[url]address|label[/url]" link pointing to
                        // availableTool.helpUrl().
                        ToolTitleContextHelp(text = helpText, iconDescription = iconDescription)
                    },
                )
            },
            badges = { badgesModifier ->
                val renamed = availableTool.isRenamed
                ToolBadgesRow(
                    badgesModifier, isNew, isLicensed = licensed, isFallback = fallback, isRenamed = renamed,
                    toolIsInstalled = false,
                    fusContext = remember<FusFieldDescriptions.UIToolAction.() -> Unit>(availableTool) {
                        {
                            // The builder is remembered per availableTool, so ToolBadgesRow gets
                            // the same lambda across recompositions until the tool changes.
                            source = FusEnums.UISource.TOOL_TAB
                            tool = availableTool.toolId
                        }
                    }
                )
            }
        )
        // An empty description adds no text at all.
        if (availableTool.description.isNotEmpty()) {
            WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
                SecondaryText(availableTool.description)
            }
        }
    }
}

@Composable
private fun availableToolIcon(availableTool: AvailableToolViewState, size: Dp) {
    ToolIcon(icon = availableTool.icon, size = size)
}

// Calls onRevealed once the item's window position falls inside the visible band of the tray widget.
private fun onToolPositioned(
    density: Float,
    viewportHeight: Int,
    onRevealed: () -> Unit,
    coordinates: LayoutCoordinates
) {
    // Converts the item's vertical centre from pixels to dp and truncates it, e.g. a centre of
    // 61px at density 2.0 becomes 30.
    val itemCenter = (coordinates.size.center.y / density).toInt()
    // The band is shifted up by the item's centre so the test on its top edge behaves like a test
    // on its centre.
    val topVisibilityPoint = TRAY_WIDGET_HEIGHT - viewportHeight.dp - itemCenter.dp
    val bottomVisibilityPoint = TRAY_WIDGET_HEIGHT - itemCenter.dp
    val positionDp = (coordinates.positionInWindow().y / density).dp
    // The top bound is 1dp past topVisibilityPoint and the bottom bound is excluded. With
    // viewportHeight 400 and a centre of 30dp, the item qualifies when its top is above
    // TRAY_WIDGET_HEIGHT - 429dp and below TRAY_WIDGET_HEIGHT - 30dp.
    if (positionDp in (topVisibilityPoint + 1.dp)..<bottomVisibilityPoint) {
        // This runs on every positioning pass that lands inside the band, so it can fire more than
        // once for the same item.
        onRevealed()
    }
}

private fun openAvailableTool(
    statistics: StatisticsManager,
    navigator: Navigator,
    remDevId: DevEnvironmentId?,
    availableTool: AvailableToolViewState,
    windowId: String
) {
    statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = availableTool.toolId
        // The "this." qualifier targets the builder's field; without it the name resolves to the
        // parameter.
        this.windowId = windowId
    }
    navigator.navigate(
        Screen.NewAvailableTool(
            devEnvironmentId = remDevId,
            toolId = availableTool.toolId,
            toolName = availableTool.name
        )
    )
}


/**
 * The context menu containing the only available action for the available tools (as of now): start the unmanaged tool
 * installation wizard.
 *
 * @param availableTool the containing available tool model
 * @param contextExpandedState the expanded state of the menu
 * @param onClickInstallUnmanaged callback to be executed when the install of new unmanaged tool instance was requested
 */
@Composable
private fun InstallUnmanagedToolMenu(
    availableTool: AvailableToolViewState,
    contextExpandedState: MutableState<Boolean>,
    onClickInstallUnmanaged: () -> Unit
) {
    val i18n = LocalI18n.current
    val menuItems = listOf(
        MenuItem(i18n.tr("Install an unmanaged instance"), onClick = onClickInstallUnmanaged),
    )
    // The test tag lets UI tests find this menu.
    ItemMenu(
        i18n.tr("Tool actions"), menuItems, Modifier.testTag("availableToolMenu"),
        contextExpandedState = contextExpandedState,
        anchorContent = { description, tint -> MoreIcon(description, i18n.tr("{{toolName}} menu", "toolName" to availableTool.name), tint) })
}

@Composable
private fun AvailableToolDescription(
    availableTool: AvailableToolViewState,
    isRemote: Boolean,
    contextMenuExpandedState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onInstallUnmanagedRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val statistics = LocalStatisticsManager.current
    val settingsProvider = LocalEnterpriseToolboxSettingsProvider.current
    // Settings are collected as state so that this row recomposes whenever the enterprise settings
    // change.
    val settings = settingsProvider.settings.collectAsState()
    val licenseInfo = availableTool.licenseInfo
    // A missing license info counts as not free for non-commercial use; only the NON_COMMERCIAL
    // type sets this flag.
    val freeForNonCommercialUse = licenseInfo?.type == LicenseType.NON_COMMERCIAL

    SpacedRow(
        spacing = 1.25.unit, modifier = modifier, verticalAlignment = Alignment.CenterVertically
    ) {
        AvailableToolDescriptionContent(
            freeForNonCommercialUse,
            i18n,
            isRemote,
            availableTool,
            contextMenuExpandedState,
            onInstallUnmanagedRequest,
            statistics,
            onInstallRequest,
            settings
        )
    }
}

/**
 * Fills in the usage-statistics fields for a subscription opened by mouse in the given window.
 */
private fun FusFieldDescriptions.UISubscriptionAction.logSubscriptionAction(
    subscription: SubscriptionViewState,
    windowId: String
) {
    action = FusEnums.UIAction.OPEN
    generator = FusEnums.UIGenerator.MOUSE
    this.subscription = subscription.id
    this.windowId = windowId
}

@Composable
private fun ToolBadgesRow(
  modifier: Modifier = Modifier,
  isNew: Boolean = false,
  isFree: Boolean = false,
  isLicensed: Boolean = false,
  isFallback: Boolean = false,
  isRenamed: Boolean = false,
  isUnmanaged: Boolean = false,
  toolIsInstalled: Boolean,
  fusContext: (FusFieldDescriptions.UIToolAction) -> Unit
) {
  val i18n = LocalI18n.current
  val settingsProvider = LocalEnterpriseToolboxSettingsProvider.current
  val settings by settingsProvider.settings.collectAsState()
  // The unmanaged badge needs both the flag and the enterprise setting; null settings or a null
  // setting value keep it hidden.
  val showUnmanagedBadge = isUnmanaged && settings?.allowUnmanagedIdeInstallation?.value == true

  // Skips the row container entirely when no badge would show, so no empty row takes up space.
  if (isNew or isFree or isLicensed or isRenamed or showUnmanagedBadge or isFallback) {
    HorizontalZebra(
      gap = 1.unit,
      modifier = modifier,
    ) {
      // The order of these checks is the left-to-right order of the badges.
      if (isNew) {
        StandardBadges.New()
      }
      if (isFree) {
        StandardBadges.Free(fusContext)
      }
      if (isLicensed) {
        StandardBadges.Licensed()
      }
      if (isRenamed) {
        StandardBadges.UnifiedProduct(
          tooltipText = PyCharmRenaming.getBadgeTooltipText(i18n, toolIsInstalled),
          )
      }
      if (showUnmanagedBadge) {
        StandardBadges.Unmanaged()
      }
      if (isFallback) {
        StandardBadges.Fallback()
      }
    }
  }
}

@Composable
private fun RowScope.AvailableToolDescriptionContent(
    freeForNonCommercialUse: Boolean,
    i18n: I18n,
    isRemote: Boolean,
    availableTool: AvailableToolViewState,
    contextMenuExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: () -> Unit,
    statistics: StatisticsManager,
    onInstallRequest: () -> Unit,
    settingsDelegate: State<EnterpriseToolboxSettings?>
) {
    SpacedRow(
        gap = 0.5.unit,
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvailableToolDescriptionActions(isRemote, availableTool, contextMenuExpandedState, onInstallUnmanagedRequest, statistics, onInstallRequest, settingsDelegate)
    }
    // This label follows the action row. The test tag lets UI tests find it.
    if (freeForNonCommercialUse) {
        Text(
            text = i18n.tr("Free non-commercial use"),
            modifier = Modifier.testTag("Non-commercial: free")
        )
    }
}

@Composable
private fun RowScope.AvailableToolDescriptionActions(
  isRemote: Boolean,
  availableTool: AvailableToolViewState,
  contextMenuExpandedState: MutableState<Boolean>,
  onInstallUnmanagedRequest: () -> Unit,
  statistics: StatisticsManager,
  onInstallRequest: () -> Unit,
  settingsDelegate: State<EnterpriseToolboxSettings?>,
) {
  Box(modifier = Modifier.padding(vertical = 0.25.unit)) {
    val distributionInfo = ToolDistributionInfo(
      availableTool.name,
      availableTool.stableVersionName,
      availableTool.latestBuildNumber,
      availableTool.downloadSize,
      availableTool.vendorInstalled,
    )

    InstallButton(
      distributionInfo,
      onClick = {
        statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
          action = FusEnums.UIAction.INSTALL
          generator = FusEnums.UIGenerator.MOUSE
          tool = availableTool.toolId
          source = FusEnums.UISource.TOOL_TAB
          build = availableTool.latestBuildNumber
          // keeps the window id already set on the event
          windowId = windowId
        }
        onInstallRequest()
      },
    )
  }

  val settings = settingsDelegate.value
  // Null settings or an unset flag count as not allowed, so the menu stays hidden until settings
  // arrive.
  val isUnmanagedVisible = settings?.allowUnmanagedIdeInstallation?.value ?: false

  // The unmanaged install menu appears only when enterprise settings allow it, the tool is local
  // and the tool is not vendor installed.
  if (isUnmanagedVisible && !isRemote && !availableTool.vendorInstalled) {
    InstallUnmanagedToolMenu(availableTool, contextMenuExpandedState, onInstallUnmanagedRequest)
  }
}
