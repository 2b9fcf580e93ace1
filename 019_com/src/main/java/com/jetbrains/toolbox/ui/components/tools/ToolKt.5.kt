/*
 * Provides helpers for the installed-tool, available-subscription and available-tool list items.
 * Small getter and setter functions read and write Compose State and MutableState holders, so that
 * event handlers change the same focus and dialog flags the composables observe. A click or a
 * confirmed dialog goes through installedToolHandleClick, which either raises the
 * enterprise-configuration flags or calls onLaunchRequest with the tool's default run-as mode. A
 * subscription item is laid out by subcomposing its content first, then a background sized from
 * that content, and placing the background beneath the content. The ScopeUpdate functions forward
 * their arguments unchanged to a composable, and availableToolOnPositioned fires a callback once
 * an item lies inside the tray viewport.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.EventGenerator

/**
 * The text comes from PyCharmRenaming with the given i18n; no property of the receiver is read.
 */
private fun AvailableToolViewState.toolTitleIconTooltipText(i18n: I18n): String {
    return PyCharmRenaming.getAvailableToolTitleIconTooltipText(i18n)
}

/**
 * Returns a fixed string; nothing on the receiver changes the result.
 */
private fun InstalledToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}

/**
 * Returns the same fixed string as the InstalledToolViewState overload.
 */
private fun AvailableToolViewState.helpUrl(): String {
    return "https://links.example/phycharm-single-product"
}

/**
 * Reading value during composition subscribes the reading composable to later writes, so a focus
 * change made through setInstalledToolIsFocused triggers recomposition.
 */
internal fun installedToolIsFocused(isFocused: MutableState<Boolean>): Boolean {
  return isFocused.value
}

private fun setInstalledToolIsFocused(isFocused: MutableState<Boolean>, value: Boolean) {
  isFocused.value = value
}

private fun installedToolDisplayConfigurationByEnterpriseStatus(
  displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
): Boolean {
  return displayConfigurationByEnterpriseStatus.value
}

private fun setInstalledToolDisplayConfigurationByEnterpriseStatus(
  displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
  value: Boolean,
) {
  displayConfigurationByEnterpriseStatus.value = value
}

private fun installedToolShowEnterpriseConfigurationInProgressDialog(
  showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
): Boolean {
  return showEnterpriseConfigurationInProgressDialog.value
}

private fun setInstalledToolShowEnterpriseConfigurationInProgressDialog(
  showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
  value: Boolean,
) {
  showEnterpriseConfigurationInProgressDialog.value = value
}

internal fun installedToolLicenseUIEnabled(licenseUIEnabled: State<Boolean>): Boolean {
  return licenseUIEnabled.value
}

private fun installedToolSettings(settings: State<EnterpriseToolboxSettings>): EnterpriseToolboxSettings {
  return settings.value
}

/**
 * The tool to update is picked by the channel id held in the tool's view state.
 */
internal fun installedToolUpdateApplication(toolsListViewModel: ToolsListViewModel, toolState: InstalledToolViewState) {
  toolsListViewModel.updateApplication_CH08qv8(toolState.channelId_5CZByfs)
}

/**
 * Decides whether a launch goes ahead or is held back for enterprise configuration. When it is
 * held back, both dialog flags are set instead of launching. forceLaunch is the only way to skip
 * the check when the other conditions hold.
 */
private fun installedToolHandleClick(
  toolState: InstalledToolViewState,
  isUnmanaged: Boolean,
  toolsListViewModel: ToolsListViewModel,
  onLaunchRequest: (runAsMode: RunAsMode, workspaceId: String?) -> Unit,
  displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
  showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
  forceLaunch: Boolean,
) {
  // The launch is held back only if all four conditions hold. Example: not forced, status not
  // RUNNING, needsEnterpriseConfiguration true and a managed tool means the dialog shows. The same
  // tool with status RUNNING, or with isUnmanaged true, launches straight away.
  if (
      !forceLaunch &&
          toolState.toolStatus != ToolStatus.RUNNING &&
          (toolState.isBeingConfiguredByEnterprise || toolState.needsEnterpriseConfiguration) &&
          !isUnmanaged
  ) {
    // A list refresh is scheduled only when configuration is needed but not yet under way; a tool
    // already being configured just shows the dialog.
    if (!toolState.isBeingConfiguredByEnterprise) {
      toolsListViewModel.scheduleApplicationsListRefresh()
    }

    setInstalledToolDisplayConfigurationByEnterpriseStatus(displayConfigurationByEnterpriseStatus, true)
    setInstalledToolShowEnterpriseConfigurationInProgressDialog(showEnterpriseConfigurationInProgressDialog, true)
  } else {
    // The default run-as mode is used and no workspace is named, so the receiver chooses the
    // workspace.
    onLaunchRequest(toolState.runAsModes.getDefault(), null)
  }
}

/**
 * Clears only the dialog flag; displayConfigurationByEnterpriseStatus keeps whatever value it had.
 */
private fun installedToolOnEnterpriseDialogDismissed(
  showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
  generator: EventGenerator,
) {
  setInstalledToolShowEnterpriseConfigurationInProgressDialog(showEnterpriseConfigurationInProgressDialog, false)
}

/**
 * Hides the dialog, then reruns the click path with forceLaunch true. That skips the enterprise
 * check, so onLaunchRequest is reached every time and the dialog flags are not set again.
 */
private fun installedToolOnEnterpriseDialogConfirmed(
  showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
  toolState: InstalledToolViewState,
  isUnmanaged: Boolean,
  toolsListViewModel: ToolsListViewModel,
  onLaunchRequest: (runAsMode: RunAsMode, workspaceId: String?) -> Unit,
  displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
  generator: EventGenerator,
) {
  setInstalledToolShowEnterpriseConfigurationInProgressDialog(showEnterpriseConfigurationInProgressDialog, false)
  installedToolHandleClick(
    toolState,
    isUnmanaged,
    toolsListViewModel,
    onLaunchRequest,
    displayConfigurationByEnterpriseStatus,
    showEnterpriseConfigurationInProgressDialog,
    true,
  )
}

/**
 * Copies the focus state reported by Compose into the item's own flag.
 */
private fun installedToolOnFocusChanged(isFocused: MutableState<Boolean>, it: FocusState) {
  setInstalledToolIsFocused(isFocused, it.isFocused)
}

/**
 * Passes every argument through to InstalledTool in the same order.
 */
@Composable
private fun installedToolScopeUpdate(
  toolState: InstalledToolViewState,
  toolsListViewModel: ToolsListViewModel,
  draggable: Boolean,
  opening: Boolean,
  modifier: Modifier,
  onLaunchRequest: (runAsMode: RunAsMode, workspaceId: String?) -> Unit,
  onUninstallRequest: () -> Unit,
  onContinueUpdateRequest: () -> Unit,
  onInstallUnmanagedRequest: (InstalledToolViewState) -> Unit,
): Unit {
  InstalledTool(
    toolState,
    toolsListViewModel,
    draggable,
    opening,
    modifier,
    onLaunchRequest,
    onUninstallRequest,
    onContinueUpdateRequest,
    onInstallUnmanagedRequest
  )
}

@Composable
private fun toolUpdateFailedNoticeScopeUpdate(tooltip: LocalizableString, modifier: Modifier): Unit {
  ToolUpdateFailedNotice(tooltip, modifier)
}

@Composable
private fun availableSubscriptionScopeUpdate(
  subscription: SubscriptionViewState,
  modifier: Modifier?,
  shape: Shape?,
): Unit {
  AvailableSubscription(subscription, modifier, shape)
}

internal fun availableSubscriptionIsHovered(isHovered: State<Boolean>): Boolean {
    return isHovered.value
}

internal fun availableSubscriptionAlpha(alphaState: State<Float>): Float {
    return alphaState.value
}

internal fun availableSubscriptionDescriptionColor(descriptionColor: State<Color>): Color {
    return descriptionColor.value
}

// Content is measured first; the background is then sized from the widest and tallest content item.
private fun availableSubscriptionMeasure(
    background: SubscriptionItemBackground,
    subscription: SubscriptionViewState,
    interactionSource: MutableInteractionSource,
    modifier: Modifier,
    descriptionColor: State<Color>,
    animation: SubscriptionItemAnimation,
    isHovered: State<Boolean>,
    alphaState: State<Float>,
    subcomposeScope: SubcomposeMeasureScope,
    constraints: Constraints,
): MeasureResult {
    // The content slot is measured with the incoming constraints, so it is laid out before any
    // background size is known.
    val contentPlaceables = subcomposeScope.subcompose(
        slotId = "CONTENT",
        content = {
            SubscriptionContent_ww6aTOc(
                subscription, interactionSource, modifier, availableSubscriptionDescriptionColor(descriptionColor)
            )
        }
    )
        .map { it.measure(constraints) }
    // The content must emit at least one layout, since maxOf throws on an empty list. With several
    // children the widest and tallest are taken separately.
    val contentWidth = contentPlaceables.maxOf { it.width }
    val contentHeight = contentPlaceables.maxOf { it.height }
    // The scaled height is truncated: content 101 px tall with heightRatio 1.25 gives 126.25,
    // stored as 126.
    val backgroundHeight = (contentHeight * background.heightRatio).toInt()
    // Fixed constraints mean the background is measured to exactly the content width and the
    // scaled background height.
    val backgroundConstraints = Constraints.fixed(contentWidth, backgroundHeight)
    // The hovered state picks the animation image over the static background image. Pixel sizes
    // are turned into dp through the scope's density so the modifier matches the fixed constraints
    // below.
    val backgroundPlaceables = subcomposeScope.subcompose(
        slotId = "BACKGROUND",
        content = {
            val image = if (availableSubscriptionIsHovered(isHovered)) animation.image else background.image
            SubscriptionBackground(
                image,
                with(subcomposeScope) { Modifier.size(contentWidth.toDp(), backgroundHeight.toDp()) },
                Modifier.alpha(availableSubscriptionAlpha(alphaState)),
            )
        }
    )
        .map { it.measure(backgroundConstraints) }
    // The reported size is the content size, so a background taller than the content (heightRatio
    // above 1) is not counted in the item's bounds.
    return subcomposeScope.layout(contentWidth, contentHeight) {
        availableSubscriptionLayout(backgroundPlaceables, contentPlaceables, this)
    }
}

/**
 * Background placeables are placed before content placeables, and later placements draw on top, so
 * content appears over the background. Every placeable sits at the origin.
 */
private fun availableSubscriptionLayout(
    backgroundPlaceables: List<Placeable>,
    contentPlaceables: List<Placeable>,
    placementScope: Placeable.PlacementScope,
) {
    val iterator: Iterator<Placeable> = backgroundPlaceables.iterator()
    while (iterator.hasNext()) {
        with(placementScope) { iterator.next().place(0, 0) }
    }
    val iterator2: Iterator<Placeable> = contentPlaceables.iterator()
    while (iterator2.hasNext()) {
        with(placementScope) { iterator2.next().place(0, 0) }
    }
}

@Composable
private fun availableSubscriptionScopeUpdateOther(
  subscription: SubscriptionViewState,
  modifier: Modifier?,
  shape: Shape?,
): Unit {
  // Same forwarding as availableSubscriptionScopeUpdate: arguments go to AvailableSubscription
  // unchanged, nullable modifier and shape included.
  AvailableSubscription(subscription, modifier, shape)
}

@Composable
private fun nonAnimatedAvailableSubscriptionScopeUpdate(subscription: SubscriptionViewState, modifier: Modifier): Unit {
  // Forwards to the non-animated variant, which takes no shape.
  NonAnimatedAvailableSubscription(subscription, modifier)
}

private fun subscriptionContentIsHovered(isHovered: State<Boolean>): Boolean {
  return isHovered.value
}

/**
 * The statistics event is logged before navigation. The same subscription id goes both into the
 * event fields and into Screen.Subscription.
 */
private fun subscriptionContentOnAction(statisticsManager: StatisticsManager, navigator: Navigator, subscription: SubscriptionViewState) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptions) { fields: FusFieldDescriptions.UISubscriptionAction ->
    subscriptionContentFields(fields, subscription)
  }
  navigator.navigate(Screen.Subscription(subscription.id_NYHu9Lo))
}

/**
 * The action is always recorded as OPEN through MOUSE, whatever input actually triggered it.
 */
private fun subscriptionContentFields(fields: FusFieldDescriptions.UISubscriptionAction, subscription: SubscriptionViewState) {
  fields.action = FusEnums.UIAction.OPEN
  fields.generator = FusEnums.UIGenerator.MOUSE
  fields.setSubscription_mv2HJXA(subscription.id_NYHu9Lo)
}

@Composable
private fun subscriptionContentScopeUpdate(
  subscription: SubscriptionViewState,
  interactionSource: MutableInteractionSource,
  modifier: Modifier,
  l: Color,
): Unit {
  // The parameter l is the description colour, passed through as the last argument.
  SubscriptionContent_ww6aTOc(subscription, interactionSource, modifier, l)
}

@Composable
private fun subscriptionBackgroundScopeUpdate(image: Image, modifier: Modifier, imageModifier: Modifier): Unit {
  // The image modifier goes in as a separate argument from the outer modifier; this is how
  // availableSubscriptionMeasure applies the alpha.
  SubscriptionBackground(image, modifier, imageModifier)
}

private fun availableToolIsHovered(isHovered: State<Boolean>): Boolean {
  return isHovered.value
}

// Calls onRevealed once the item's window position falls inside the visible part of the tray widget.
private fun availableToolOnPositioned(
  density: Float,
  viewportHeight: Int,
  onRevealed: () -> Unit,
  coordinates: LayoutCoordinates,
) {
  // Converts the item's vertical centre from pixels to dp and truncates it. Example: 120 px tall
  // at density 2 gives a centre of 60 px, which is 30 dp.
  val itemCenter = (coordinates.size.center.y / density).toInt()
  // Both bounds are measured from the tray's bottom edge and moved up by half the item. The top
  // bound also subtracts the viewport height.
  val topVisibilityPoint = (TRAY_WIDGET_HEIGHT - viewportHeight.dp) - itemCenter.dp
  val bottomVisibilityPoint = TRAY_WIDGET_HEIGHT - itemCenter.dp
  val positionInWindow = (coordinates.positionInWindow().y / density).dp
  // The range starts 1 dp below the top bound and excludes the bottom bound. Example with assumed
  // values: tray 400 dp, viewport 300 dp, centre 30 dp gives 71 dp up to but not including 370 dp.
  // onRevealed runs on each positioning pass that lands in the range, not only the first.
  if (positionInWindow in (topVisibilityPoint + 1.dp)..<bottomVisibilityPoint) {
    onRevealed()
  }
}
