package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandIn
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalUseBackgroundGradients
import com.jetbrains.toolbox.ui.asCrystalThemeColor
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewWithMainHeader
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.DevEnvironmentProviderViewModel
import com.jetbrains.toolbox.viewmodel.GatewayUiPageViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.animations.rememberResettableState
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import org.tinylog.kotlin.Logger
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.text.font.FontWeight
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.components.MORE_ICON_SIZE
import com.jetbrains.toolbox.ui.components.gateway.animatedBorder
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentViewState
import org.jetbrains.crystal.IslandShape
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.LocalHighlightController
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalScrollable
import com.jetbrains.toolbox.ui.components.NoContent
import com.jetbrains.toolbox.viewmodel.ProviderViewState
import org.jetbrains.crystal.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.key
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.layout.DefaultItemVerticalPadding
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialog
import com.jetbrains.toolbox.ui.components.projects.NonExistentProjectDialogState
import com.jetbrains.toolbox.ui.components.projects.Project
import com.jetbrains.toolbox.ui.components.projects.openProjectWithErrorHandling
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.SecondaryText
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.formatting.humanMemorySize
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.ConnectionStatus
import com.jetbrains.toolbox.viewmodel.RemoteEnvironmentBandwidthUsageViewState
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import com.jetbrains.toolbox.viewmodel.projects.FileSystemProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.defaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition
import org.jetbrains.crystal.decorations.HighlightController
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.decorations.highlightable
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.body3
import androidx.compose.foundation.clickable
import androidx.compose.ui.input.pointer.PointerIcon
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.layout.VerticalZebra
import androidx.compose.foundation.background
import com.jetbrains.toolbox.ui.components.projects.ProjectStub
import org.jetbrains.crystal.LocalIslandColor as localIslandColor

private val HintItemBorderColor = ThemeColor(CrystalPalette.Grays.black12, CrystalPalette.Grays.white12)

/**
 * Error notifier for the [GatewayProviderView], displays all the notifications in the "layout header" section of the view.
 * Error are shown on the [GatewayUiPage] created for [viewModel], if not null.
 */
fun commonErrorNotifierForProvider(
  scope: CoroutineScope,
  viewModel: DevEnvironmentProviderViewModel,
  navigator: Navigator
): (Throwable) -> Unit {
  // Builds the handler that providers call on errors. It logs each error, then routes the message
  // by provider state: to the provider's own notification model while the provider is Inactive,
  // otherwise to the new-environment page model.
  return { throwable: Throwable ->
    val message = extractLocalizableMessage(throwable) ?: "Unexpected error occurred"
    rethrowFatalErrors(throwable)
    Logger.error(throwable, "Error visible to the user: $message")
    // We'd like to show all the notifications of the provider only in its page,
    // but if this provider is the ready state page, show the notification on the screen.
    if (viewModel.state.value.currentPage is AbstractEnvironmentProvider.State.Inactive) {
      if ((navigator.current.value as? Screen.GatewayProvider)?.providerId == viewModel.state.value.id) {
        // Launched in the caller's scope, so the notification stays up until that scope is
        // cancelled.
        scope.launch {
          val notification = viewModel.environmentProviderNotificationModel.addNotification(message, discoverable = false)
          try {
            // awaitCancellation never returns normally, so the finally block is the only way out
            // and always closes the notification.
            awaitCancellation()
          } finally {
            notification.close()
          }
        }
      } else {
        // The provider screen is not the current screen here, so showAndGet is used instead of a
        // scoped notification.
        viewModel.environmentProviderNotificationModel.showAndGet(message, discoverable = false)
      }
    } else {
      // The page model is only set while GatewayProviderView is composed. When it is null, the
      // message is only logged.
      viewModel.newEnvironmentUiPageViewModel?.addNotificationToNotificationsModel(message, false)
    }
  }
}

@Composable
fun GatewayProviderView(
  viewModel: DevEnvironmentProviderViewModel?,
  projectsViewModelGetter:
    (DevEnvironmentId) -> ProjectListViewModel,
  toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
  selfUpdates: SelfUpdateViewModel,
  providerSelectorViewModel: ProviderSelectorViewModel,
  applicationsRefresher: ApplicationsRefresher,
) {
  val i18n = LocalI18n.current
  val navigator = LocalNavigator.current
  val isTestingEnvironment = LocalTestingEnvironment.current
  // Without a view model there is nothing to render, so the screen pops itself and returns.
  if (viewModel == null) {
    navigator.back()
    return
  }
  val page = navigator.current.collectAsState().value as? Screen.GatewayProvider
  var currentPluginVersion by remember { mutableStateOf(BuildNumber.ZERO) }

  val scope = rememberCoroutineScope()
  val viewState by viewModel.state.collectAsState()

  // Remembered without keys, so the page and its view model are fixed for the life of this
  // composition.
  val newEnvironmentPage = remember { viewState.newEnvironmentPage() }
  val newEnvironmentViewModel = remember { GatewayUiPageViewModel(newEnvironmentPage, i18n) }

  // "Freeze" the busy state for showing the loading animation.
  var isLoading by rememberResettableState(false, viewState.newEnvironmentFormBusyExtensionTime)

  val isNewEnvironmentFormBusyCreating by newEnvironmentPage.isBusyCreatingNewEnvironment.collectAsState()
  val highlightEnvironmentId by newEnvironmentPage.highlightElementId.collectAsState()

  val finishLoading = { isLoading = false }

  // Environment ids known before the creation of a new environment was started.
  val startedEnvironmentIds = remember { mutableSetOf<String>() }

  // In the testing environment isLoading is never raised here, so only the busy flag drives
  // hiding.
  if (!isTestingEnvironment) {
    LaunchedEffect(isNewEnvironmentFormBusyCreating) {
      if (isNewEnvironmentFormBusyCreating) {
        isLoading = true
      }
    }
  }
  var envProxy by remember { mutableStateOf(viewState.environments) }

  // While idle, the known ids are re-snapshotted on each composition. While busy, environments
  // whose ids were not in that snapshot are hidden until loading ends.
  if (!isLoading && !isNewEnvironmentFormBusyCreating) {
    startedEnvironmentIds.clear()
    startedEnvironmentIds.addAll(viewState.environments.asSequence().map { it.id.environmentId })
    envProxy = viewState.environments
  } else {
    val environmentIdsToHide = viewState.environments.asSequence()
      .filter { env ->
        !startedEnvironmentIds.contains(env.id.environmentId) // All environments created while we've been waiting for loading
      }
      .map { it.id }.toSet()
    val presentEnvironments = viewState.environments.filter { env -> env.id !in environmentIdsToHide }

    val newEnvironments = presentEnvironments.filter { it.id.environmentId !in startedEnvironmentIds }
    if (newEnvironments.isNotEmpty()) {
      finishLoading()
    }

    // Rebuilt on every composition in the busy branch. Each hidden environment gets a closeable
    // from notifyEnvironmentVisible.
    val disposableTasks = mutableListOf<AutoCloseable>()
    if (environmentIdsToHide.isNotEmpty()) {
      for (environment in viewState.environments) {
        if (environmentIdsToHide.contains(environment.id)) {
          val visibilityCloseable = viewModel.notifyEnvironmentVisible(environment.id)
          disposableTasks.add(visibilityCloseable)
        }
      }
    }
    envProxy = presentEnvironments

    // The closeables are released when this effect leaves composition or restarts with a new key.
    DisposableEffect(disposableTasks) {
      onDispose {
        disposableTasks.forEach { it.close() }
      }
    }
  }

  // Island colors are only provided with background gradients on. Spreading an empty array
  // otherwise keeps the ambient LocalIslandColor.
  val providedValues = if (LocalUseBackgroundGradients.current) {
    listOf(LocalIslandColor provides viewState.islandColors.asCrystalThemeColor())
  } else emptyList()

  CompositionLocalProvider(*providedValues.toTypedArray()) {
    GatewayViewWithMainHeader(
      ViewTitle(viewState.name.notr()),
      selfUpdates,
      applicationsRefresher,
      providerSelectorViewModel,
      viewState.backgroundColors,
    ) {
      EnvironmentListContent(
        state = viewState,
        scope = scope,
        viewModel = viewModel,
        navigator = navigator,
        newEnvironmentViewModel = newEnvironmentViewModel,
        endAnimationExtension = finishLoading,
        projectsViewModelGetter = projectsViewModelGetter,
        toolListViewModelGetter = toolListViewModelGetter,
        extendedBusyState = isLoading,
        environments = envProxy,
        highlightEnvironmentId = highlightEnvironmentId,
      )
    }
  }

  // SideEffect runs after every committed recomposition, so a refresh is launched each time, not
  // just once.
  SideEffect {
    scope.launch {
      viewModel.refresh()
    }
  }

  // Exposes this page model to commonErrorNotifierForProvider and clears it on dispose, so errors
  // never reach a page that has left composition.
  DisposableEffect(viewState.id) {
    viewModel.newEnvironmentUiPageViewModel = newEnvironmentViewModel
    onDispose {
      viewModel.newEnvironmentUiPageViewModel = null
    }
  }

  // BuildNumber.ZERO marks "no version seen yet". The first non-null version becomes the baseline,
  // and a different later version is written to the page's pluginVersion to re-render the list.
  // Nothing happens unless the current screen is a GatewayProvider.
  LaunchedEffect(viewState.plugin?.version) {
    val currentPluginVersionValue = viewState.plugin?.version
    val pageVersion = page
    if (currentPluginVersionValue != null && pageVersion != null) {
      if (currentPluginVersion == BuildNumber.ZERO)
        currentPluginVersion = currentPluginVersionValue
      else if (currentPluginVersion != currentPluginVersionValue) {
        Logger.info("Plugin ${viewState.plugin?.name} was updated from $currentPluginVersion to $currentPluginVersionValue, re-rendering the view...")
        // change the mutableState version, so the list of env will be re-rendered.
        pageVersion.pluginVersion.value = currentPluginVersionValue
      }
    }
  }

}

/**
 * The provider page body: the new-environment form above the environment list.
 */
@Composable
private fun EnvironmentListContent(
  state: ProviderViewState,
  scope: CoroutineScope,
  viewModel: DevEnvironmentProviderViewModel,
  navigator: Navigator,
  newEnvironmentViewModel: GatewayUiPageViewModel,
  endAnimationExtension: () -> Unit,
  projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
  toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
  extendedBusyState: Boolean,
  environments: List<RemoteEnvironmentViewState>,
  highlightEnvironmentId: HighlightedEnvironment?,
) {
  Column {
    CollapsibleNewEnvironmentForm(
      viewModel = newEnvironmentViewModel,
      providerViewModel = viewModel,
      coroutineScope = scope,
      extendedBusyState = extendedBusyState,
      onCancel = endAnimationExtension,
    )
    EnvironmentsList(viewModel, projectsViewModelGetter, toolListViewModelGetter, environments, highlightEnvironmentId)
  }
}

@Composable
internal fun FeedbackContainer(viewModel: DevEnvironmentProviderViewModel) {
  // Starts at false with target true, so AnimatedVisibility plays its enter animation on first
  // appearance instead of showing the widget at once.
  val animateAppear = remember { MutableTransitionState(false).apply { targetState = true } }
  val density = LocalDensity.current

  // visible is false in the first composition. The SideEffect flips this flag after that
  // composition commits, so the widget enters one composition later and animates in.
  var isInitialized by remember {
    mutableStateOf(false)
  }

  val shouldDisplayFeedbackWidget by viewModel.shouldDisplayFeedbackWidget().collectAsState()
  val visible = isInitialized && shouldDisplayFeedbackWidget

  SideEffect {
    isInitialized = true
  }

  if (visible) {
    with(density) {
      AnimatedVisibility(
        visibleState = animateAppear,
        modifier = Modifier.port(),
        enter = fadeIn() + expandIn(expandFrom = Alignment.TopEnd) { IntSize(16.dp.roundToPx(), 16.dp.roundToPx()) },
      ) {
        Widget(viewModelWrapper = viewModel) {
          onClick(viewModel.feedbackWidgetClickedAction)
          alwaysHideAfterClick(true)
        }
      }
    }
  }
}

/**
 * Default overload that supplies a 14dp lightbulb icon.
 */
@Composable
private fun HintViewItem(
  text: LocalizableString,
  modifier: Modifier = Modifier,
  link: LocalizableString? = null,
  onClick: () -> Unit = {},
  recomposeHighlighter: Boolean = false,
) {
  HintViewItem(
    text = text,
    link = link,
    onClick = onClick,
    recomposeHighlighter = recomposeHighlighter,
    modifier = modifier,
    icon = {
      Image(
        painterResource("icons/lightbulb.svg"),
        contentDescription = null,
        modifier = Modifier.size(14.dp),
      )
    },
  )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun HintViewItem(
  text: LocalizableString,
  modifier: Modifier = Modifier,
  link: LocalizableString? = null,
  onClick: () -> Unit = {},
  recomposeHighlighter: Boolean = false,
  icon: @Composable () -> Unit,
) {

  // The test tag is the localization key, read once per composition.
  val testingId = remember {
    text.key
  }

  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  var textRef by remember { mutableStateOf<TextLayoutResult?>(null) }

  // Move events over a clickable span with a tag are consumed.
  val pointerModifier = Modifier.hoverable(interactionSource)
    .onPointerEvent(PointerEventType.Move) { change ->
      change
        .changes.forEach { pointerInputChange ->
          val position = pointerInputChange.position

          val layout = textRef
          layout?.apply {
            // getOffsetForPosition returns the nearest offset even past the end of a line.
            // Comparing against getLineRight keeps the empty space after a line from counting as
            // text.
            if (getLineRight(getLineForOffset(getOffsetForPosition(position))) >= position.x)
              getClickableOffset(position)?.let {
                getClickableSpan(it)
              }?.tag?.let {
                pointerInputChange.consume()
              }
          }
        }
    }.pointerInput(null) {
      awaitPointerEventScope {
        while (true) {
          data class MouseButtons(val left: Boolean, val right: Boolean)

          val pointerEvent = awaitPointerEvent()
          if (pointerEvent.type == PointerEventType.Press) {
            /**
             * A buffered press is only dropped after both more than 1000 ms and more than 7px of
             * travel from the press position.
             */
            val maxDistancePixels = 7f
            val maxDurationMillis = 1000L
            val clickBuffer = mutableListOf<Triple<PointerEvent, MouseButtons, Long>>()

            // If the cursor is above clickable text, consume a "Press" event
            // so it won't move the window around with client-side decorations.
            val position = pointerEvent.changes.first().position

            val layout = textRef
            if (layout != null &&
              layout.getLineRight(layout.getLineForOffset(layout.getOffsetForPosition(position))) >= position.x
            ) {
              if (layout.getClickableOffset(position)?.let {
                  layout.getClickableSpan(it)
                }?.tag != null) {
                pointerEvent.changes.forEach { it.consume() }
              }
            }

            val eventBuilder = { _: PointerEvent ->
              with(clickBuffer) {
                val left = pointerEvent.buttons.isPrimaryPressed
                val right = pointerEvent.buttons.isSecondaryPressed
                if (clickBuffer.isNotEmpty())
                  clear()
                add(Triple(pointerEvent, MouseButtons(left, right), System.currentTimeMillis()))
              }
              onClick()
            }

            /**
             * Tracking of a held press is bounded by the platform long-press timeout.
             */
            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {

              do {
                val currentEvent = awaitPointerEvent(PointerEventPass.Main)
                // Releasing any pointer ends tracking.
                if (!currentEvent.changes.all { it.pressed }) break

                val currentTime = System.currentTimeMillis()
                // A change in primary or secondary button state while held is treated as a click
                // and ends tracking.
                if (currentEvent.buttons.run { isPrimaryPressed != pointerEvent.buttons.isPrimaryPressed || isSecondaryPressed != pointerEvent.buttons.isSecondaryPressed }) {
                  eventBuilder(currentEvent)
                  break
                } else {
                  // Scroll, Enter and Exit are swallowed while the button is held. Any other
                  // non-Move event ends tracking.
                  if (currentEvent.type == PointerEventType.Scroll || currentEvent.type == PointerEventType.Enter || currentEvent.type == PointerEventType.Exit) {
                    currentEvent.changes.forEach { it.consume() }
                    continue
                  } else if (currentEvent.type != PointerEventType.Move) break

                  val iterator = clickBuffer.iterator()
                  while (iterator.hasNext()) {
                    val mouseButtonsWithEventTimeAndPosition = iterator.next()
                    val pressTime = mouseButtonsWithEventTimeAndPosition.third
                    if (currentTime - pressTime <= maxDurationMillis) continue // If the press time exceeded longPressTimeOut ...
                    val pressingEvent = mouseButtonsWithEventTimeAndPosition.first
                    if ((pressingEvent.changes.first().previousPosition - currentEvent.changes.first().previousPosition).getDistance() <= maxDistancePixels) continue // ...And passed less than 7px (from press position)...

                    iterator.remove()
                  }
                  // An empty buffer ends tracking.
                  if (clickBuffer.isEmpty()) break

                  if (currentEvent.buttons.run { isPrimaryPressed != pointerEvent.buttons.isPrimaryPressed || isSecondaryPressed != pointerEvent.buttons.isSecondaryPressed }) {
                    eventBuilder(currentEvent)
                  }
                  currentEvent.changes.forEach { it.consume() }
                }
              } while (true)
              null
            } ?: eventBuilder(pointerEvent)
          } else {
            // Non-press events are ignored by this loop.
            continue
          }
        }
      }
    }

  // Hints with a link are dimmed to 0.8 alpha until hovered. Plain hints stay at full alpha.
  val contentAlpha by remember {
    derivedStateOf {
      if (link != null) {
        if (isHovered) 1f else 0.8f
      } else 1f
    }
  }


  CompositionLocalProvider(LocalContentColor provides GatewayUITheme.colors.font) {
    // Min intrinsic height keeps the row as tall as its tallest child, which the Top alignment
    // relies on.
    Row(
      Modifier.height(intrinsicSize = IntrinsicSize.Min)
        .then(modifier)
        .padding(horizontal = 10.dp)
        .wrapContentHeight(),
      verticalAlignment = Alignment.Top,
    ) {
      CompositionLocalProvider(LocalContentAlpha provides contentAlpha) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          icon()

          Spacer(Modifier.requiredWidth(6.dp))

          // Unbounded width lets the hint measure wider than the parent allows instead of
          // wrapping.
          Row(Modifier.wrapContentWidth(unbounded = true).recomposeHighlighter(refresher = recomposeHighlighter)) {
            LocalizedText(
              text = text.toString(),
              overflow = null,
              textAlign = TextAlign.Start,
              placeholderAs = {},
              onTextLayout = { textRef = it },
              modifier = pointerModifier.testTag(testingId),
              inlineTextContent = mapOf(),
            )

            if (link != null) {
              Spacer(Modifier.requiredWidth(4.dp))
              ProvideTextStyle(GatewayUITheme.typography.basicText) {
                Text(
                  text = link.toString(),
                  color = GatewayUITheme.colors.focused,
                )
              }
            }
          }
        }
      }
    }
  }
}

// Builds the collapsible form used to create a new environment: it reads the busy and
// provider state, keeps the context-menu state, and lays out the island with its header and body.
@Composable
private fun CollapsibleNewEnvironmentForm(
    viewModel: GatewayUiPageViewModel,
    providerViewModel: DevEnvironmentProviderViewModel,
    coroutineScope: CoroutineScope,
    extendedBusyState: Boolean,
    onCancel: () -> Unit,
    onInit: (() -> Unit)? = null,
    onDispose: (() -> Unit)? = null,
) {
    val testingEnvironment = LocalTestingEnvironment.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val pageWrapper = viewModel.pageWrapper
    // Either form busy flag, or the caller's `extendedBusyState`, turns on the animated border and
    // locks the header.
    val isBusyRaw by pageWrapper.form.isBusy().collectAsState()
    val isBusyCreating by pageWrapper.form.isBusyCreatingNewEnvironment().collectAsState()
    // The busy border is never animated in the testing environment.
    val showBusyLoader =
        (isBusyRaw || isBusyCreating ||
                extendedBusyState) && !testingEnvironment

    // Kept across recompositions; a right-click on the island sets it, and it is handed to the
    // header's context menu, which owns collapsing it.
    val isContextMenuExpanded = remember { mutableStateOf(false) }
    val providerViewState by providerViewModel.state.collectAsState()

    Island(modifier = Modifier
        .then(
            if (showBusyLoader) {
                Modifier.animatedBorder(cornerRadius = IslandCornerRadius)
            } else {
                // Adding a bare `Modifier` leaves the chain unchanged, so the island keeps its
                // usual border when idle.
                Modifier
            }
        )
        .onRightClick(onClick = { isContextMenuExpanded.value = true })
    ) {
        val accountsDropdown = providerViewState.accountDropdownField
        // Sizing the account button to `MORE_ICON_SIZE` keeps the header row at the height of the
        // icon buttons.
        val customContentHeight = MORE_ICON_SIZE
        val title by pageWrapper.title.collectAsState()
        // The header can't be toggled while any busy signal is on, or while the provider state
        // forbids creating an environment.
        CollapsibleColumn(
            title = title.localize(i18n),
            leading = { Text(title.localize(i18n)) },
            enabled = providerViewState.canCreateNewEnvironment && !showBusyLoader,
            expandedState = providerViewState.newEnvironmentPageExpanded,
            headerPadding = PaddingValues(
                start = 1.unit,
                top = 0.5.unit,
                end = 0.5.unit,
                bottom = 0.5.unit,
            ),
            backgroundColor = CrystalPalette.General.primaryText.current,
            titleTextStyle = MaterialTheme.typography.body1.copy(fontWeight = FontWeight.Bold),
            onHeaderToggle = { providerViewModel.toggleNewEnvironmentForm() },
            headerContent = {
                AccountDropdownButton(
                    modifier = Modifier.height(customContentHeight),
                    buttonTitle = when {
                        // A button value set by the view model always wins over the labels derived
                        // from the list.
                        accountsDropdown.accountDropdownButtonValue != null -> accountsDropdown.accountDropdownButtonValue
                        // A null or blank account name counts as missing, so the prompt asking the
                        // user to select an account shows when no entry has a real name. An empty
                        // list also shows this prompt, because `all` is true on an empty list.
                        accountsDropdown.accountsDropdownList.all { it.accountName?.isBlank() != false } -> i18n.localize(
                            "model.gateway.dialog.newEnv.selectAccount"
                        )

                        else -> i18n.localize("model.gateway.accounts.account.dropdownButton.default")
                    },
                    accountDropdownList = accountsDropdown.accountsDropdownList,
                    loadingInProgress = providerViewState
                        .accountDropdownButtonLoading,
                    reloginAccountIds = providerViewState.reloginAccountIds,
                    providersList = accountsDropdown.providersList,
                    enabled = !accountsDropdown.disabled,
                )
                ContextMenu(isExpanded = isContextMenuExpanded,
                    leftMarginProvider = {
                        minProviderMargin()
                    }) {
                }
            },
            content = {
                NewEnvironmentForm(
                    viewModel = viewModel,
                    coroutineScope = coroutineScope,
                    providerViewModel = providerViewModel,
                    navigator = navigator,
                    onCancel = onCancel,
                    extendedBusyState = extendedBusyState,
                    onInit = onInit,
                    onDispose = onDispose,
                )
            },
        )
    }
}

/*
 * Draws the loading state, the empty state, or the scrollable list of environments
 * followed by their hints.
 */
@Composable
private fun EnvironmentsList(
    viewModel: DevEnvironmentProviderViewModel,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
    environmentList: List<RemoteEnvironmentViewState>,
    highlightedEnvironment: HighlightedEnvironment?
) {
    val highlightController = LocalHighlightController.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val state by viewModel.state.collectAsState()

    Box(
        modifier =
            Modifier
                .clip(IslandShape)
                .fillMaxSize()
    ) {
        if (state.isLoading) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                HorizontalZebra(
                    spacing = 2.unit,
                    modifier =
                        Modifier.padding(
                            vertical = 4.unit
                        ),
                    alignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(2.unit),
                        color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
                        strokeWidth = 1.dp
                    )
                    Text(state.loadingEnvironmentsDescription.localize(i18n))
                }
            }
        } else {
            // The empty view appears only when both lists are empty. Hints alone still go through
            // the scrollable list.
            if (environmentList.isEmpty() && state.environmentHints.isEmpty()) {
                NoEnvironments(state)
            } else {
                // Baseline for the growth check below. It starts at the current size, so the first
                // composition never scrolls.
                var numberOfEnvironments by remember { mutableStateOf(environmentList.size) }
                val listState = rememberLazyListState()
                VerticalScrollable(
                    scrollbarAdapter = rememberScrollbarAdapter(listState),
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Item backgrounds use the indication's corner radius so they match its shape.
                    // Any other indication falls back to 1.unit.
                    val backgroundCornerRadius =
                        (LocalIndication.current as? DefaultIndicationFactory)?.cornerRadius ?: 1.unit
                    val backgroundShape = RoundedCornerShape(backgroundCornerRadius)

                    LazyColumn(
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(1.unit)
                    ) {
                        environmentList.forEach {
                            // Keying by id keeps each row's state attached to its environment when
                            // the list is reordered or items are inserted.
                            item(key = it.id) {
                                EnvironmentItem(
                                    highlightedEnvironment = highlightedEnvironment,
                                    devEnv = it,
                                    backgroundShape = backgroundShape,
                                    projectsViewModelGetter = projectsViewModelGetter,
                                    toolListViewModelGetter = toolListViewModelGetter,
                                    highlightController = highlightController,
                                    navigator = navigator,
                                    viewModel = viewModel,
                                )
                            }
                        }

                        // The header is emitted only when there is at least one hint to follow it.
                        val allHints = state.environmentHints
                        if (allHints.isNotEmpty()) {
                            // LazyColumn keys must be unique across all items, so this key must
                            // not match any environment or hint id.
                            item(key = "all_hints") {
                                AllHintsHeader(i18n, allHints)
                            }
                        }
                        allHints.forEach { hintView ->
                            item(key = hintView.id) {
                                EnvironmentHintItem(hintView)
                            }
                        }
                    }
                }
                // Scroll to the top when new environments appear
                LaunchedEffect(environmentList.size) {
                    // Only growth scrolls to the top. Going from 3 to 5 environments scrolls,
                    // while 5 to 4 does not. Either way the baseline becomes the new size, so a
                    // later 4 to 5 scrolls again.
                    if (environmentList.size > numberOfEnvironments) {
                        listState.animateScrollToItem(0)
                    }
                    numberOfEnvironments = environmentList.size
                }
                // Keyed on the highlighted value, so this reruns only when it changes. Setting the
                // same environment again does not scroll a second time.
                LaunchedEffect(highlightedEnvironment) {
                    if (highlightedEnvironment != null) {
                        val indexToHighlight =
                            environmentList.indexOfFirst { it.id.environmentId == highlightedEnvironment.environmentId }
                        // indexOfFirst gives -1 when the environment is not in the list, and then
                        // nothing is highlighted or scrolled. The index also works as a LazyColumn
                        // item index because environments are emitted first, before any hint
                        // items.
                        if (indexToHighlight != -1) {
                            highlightController.request(highlightedEnvironment)
                            listState.animateScrollToItem(indexToHighlight)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun NoEnvironments(state: ProviderViewState) {
    val i18n = LocalI18n.current
    // Localized with the composition's current i18n, so the text follows the active locale.
    val noEnvironmentsText = state.noEnvironmentsContent.description.localize(i18n)

    NoContent(
        text = noEnvironmentsText,
        contentModifier = Modifier.padding(horizontal = 13.unit),
        icon = state.noEnvironmentsContent.icon?.let {
            {
                // This slot exists only when the content has an icon; otherwise NoContent receives
                // null. The icon's width and height are applied as dp.
                Image(
                    it.icon,
                    modifier = Modifier.size(it.size.width.dp, it.size.height.dp)
                )
            }
        }
    )
}

@Composable
private fun EnvironmentProjects(
  environment: RemoteEnvironmentViewState,
  model: ProjectListViewModel,
) {
  val i18n = LocalI18n.current
  val scope = rememberCoroutineScope()
  val projectsState by model.state.collectAsState()
  val statisticsManager = LocalStatisticsManager.current
  val navigator = LocalNavigator.current
  val historyLimit = 4
  val projectsToShow = projectsState.environmentViewProjects().take(historyLimit)
  // Count of projects hidden by the cap. It is zero or negative when the list fits, so the link
  // appears only above zero. For example, 6 projects show 4 rows and "Show 2 more".
  val showMore = projectsState.environmentViewProjects().size - historyLimit

  var nonExistentState by remember { mutableStateOf<NonExistentProjectDialogState?>(null) }
  Column {
    projectsToShow.forEach { projectViewState ->
      key(projectViewState.projectId) {
        Project(
          model,
          projectViewState = projectViewState,
          isLoading = projectsState.currentlyOpening
            .contains(projectViewState.projectId),
          onClick = remember(statisticsManager, environment, projectViewState, model, scope) {
            {
              // The click event is sent before the launch starts, so it is recorded whatever the
              // launch result is.
              sendProjectClickEvent(statisticsManager, environment.id, projectViewState)
              openProjectWithErrorHandling(model, projectViewState, scope) { launchResult ->
                if (launchResult is SafeProjectLauncher.Result.ProjectNotFound) {
                  // Only a missing project opens the dialog; other launch results are not handled
                  // here.
                  nonExistentState = NonExistentProjectDialogState(launchResult)
                }
              }
            }
          },
          paddings = PaddingValues(
            start = 3.unit,
            top = DefaultItemVerticalPadding,
            end = 0.5.unit,
            bottom = DefaultItemVerticalPadding
          ),
          isSelected = false,
          content = {
            ItemTitle(
              title = projectViewState.name,
              color = when {
                // Deleted projects are still listed, but with a secondary text colour.
                projectViewState.deleted -> CrystalPalette.General.secondaryText.current
                else -> Color.Unspecified
              }
            )
          }
        )
      }
    }
    if (showMore > 0) {
      Row(
        Modifier.padding(
          start = 3.unit,
          top = 0.5.unit,
          end = 0.5.unit,
          bottom = 0.5.unit
        )
      ) {
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
          Link(
            text = i18n.tr(
              "Show {{number}} more on environment page",
              "number" to showMore.toString()
            ),
            onClick = remember(navigator, environment) {
              {
                // Opens the environment page directly on its Projects tab, where the full list is
                // shown.
                navigator.navigate(
                  Screen.GatewayEnvironment(
                    devEnvironmentId = environment.id,
                    initialSelectedTab = GatewayEnvironmentTab.Projects
                  )
                )
              }
            },
          )
        }
      }
    }
  }
  // Placed outside the Column so it does not take a slot in the list. It stays hidden while the
  // state is null, and dismissing it resets the state to null.
  NonExistentProjectDialog(
    state = nonExistentState,
    markHidden = remember(model) { model::markHidden },
    dismiss = remember { { nonExistentState = null } },
  )
}

// Project clicks are only reported for remote environments.
private fun sendProjectClickEvent(
    statisticsManager: StatisticsManager,
    remoteEnvironmentId: DevEnvironmentId?,
    project: FileSystemProjectViewState,
) {
    if (remoteEnvironmentId == null) return
    statisticsManager.logger.logVararg(Fus.Counters.RemoteDev.remoteProjectClick) {
        logRemoteProjectClick(remoteEnvironmentId, project, this)
    }
}

@Composable
fun EnvironmentBandwidthIndicator(environmentViewState: RemoteEnvironmentViewState) {
    // Until the flow first emits, the value is null and no indicator is drawn.
    val bandwidthUsageData = environmentViewState.bandwidthUsage.collectAsState(initial = null)

    // Shows speed and total per direction, e.g. "↑ 1 KB/s Σ5 MB    ↓ …", with four spaces
    // separating upload from download.
    bandwidthUsageData.value?.let { millieuData: RemoteEnvironmentBandwidthUsageViewState ->
        Text(
            text = "↑ ${humanMemorySize(millieuData.upSpeedBytes)}/s Σ${humanMemorySize(millieuData.upBytesTotal)}    " +
                    "↓ ${humanMemorySize(millieuData.downSpeedBytes)}/s Σ${humanMemorySize(millieuData.downBytesTotal)}"
        )
    }
}


@Composable
internal fun EnvironmentDescription(
    environment: RemoteEnvironmentViewState,
    environmentStatus: ConnectionStatus,
    installedTools: List<InstalledToolViewState>,
    modifier: Modifier = Modifier,
    openEnvironment: (tab: GatewayEnvironmentTab, highlight: HighlightTarget) -> Unit,
    onRestartRequest: () -> Unit,
    onShowMoreInfoRequest: () -> Unit,
) {
    val i18n = LocalI18n.current
    WithContentColor(color = CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
        // Only an Error description yields error text. An EnvironmentError supplies its own
        // localized message, while any other throwable is shown by its class simple name, e.g.
        // "Fatal error: IOException".
        val errorDescription = (environment.description as? EnvironmentDescription.Error)?.error?.let { error ->
            val localized: LocalizableString? = if (error is EnvironmentError) {
                error.localized
            } else {
                trl("Fatal error: {{exception}}", "exception" to error.javaClass.simpleName)
            }
            localized
        }?.localize(i18n)
        // The state is seeded once and not re-keyed, so later description changes reach it only
        // through the effect launched below, which receives this same state holder.
        val description = remember { mutableStateOf(errorDescription ?: environment.description.description?.localize(i18n)) }
        // A null or empty description hides the details panel.
        val visible: Boolean = !description.value.isNullOrEmpty()
        EnvironmentBandwidthIndicator(environment)
        // The caller's modifier is applied to each of the three animated sections, not to a shared
        // container.
        FadeInOut(
            visible = visible,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
        ) {
            EnvironmentDescriptionDetails(
                environment,
                i18n,
                description,
                onShowMoreInfoRequest,
                onRestartRequest,
            )
        }

        // Only tools that are idle and whose update is ready to apply are listed. The panel also
        // needs an active connection.
        val updates = installedTools.filter { it.updateItem?.isReadyToApply == true && it.isIdle }
        FadeInOut(
            visible = updates.isNotEmpty() && environmentStatus.isActive,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
        ) {
            EnvironmentDescriptionUpdates(updates, i18n, openEnvironment)
        }

        FadeInOut(
            visible = environment.lowResourcesWarning != null,
            modifier = modifier.fillMaxWidth(),
            enter = defaultVerticalExpandTransition,
            exit = defaultVerticalShrinkTransition,
        ) { _ ->
            EnvironmentLowResources(i18n, openEnvironment)
        }

        // The effect restarts, cancelling the running one, whenever environment.description
        // changes, and it is handed the error text computed in this composition.
        @Suppress("CognitiveComplexMethod")
        LaunchedEffect(environment.description) {
            EnvironmentDescriptionEffect(errorDescription, environment, i18n, description)
        }
    }
}


@Composable
fun EnvironmentHintDescription(hint: EnvironmentHintViewState) {
    WithContentColor(color = CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body3) {
        Text(text = hint.description, modifier = Modifier.testTag("Hint"))
    }
}

/** The environment to highlight in the provider's list (by its environment id). */
data class HighlightedEnvironment(val environmentId: String) : HighlightTarget

/**
 * One environment row of the provider's list: highlighted when it is the highlighted environment,
 * reported visible while it is shown; a click opens the environment's page.
 */
@Composable
private fun EnvironmentItem(
    highlightedEnvironment: HighlightedEnvironment?,
    devEnv: RemoteEnvironmentViewState,
    backgroundShape: RoundedCornerShape,
    projectsViewModelGetter: (DevEnvironmentId) -> ProjectListViewModel,
    toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel?>?,
    highlightController: HighlightController,
    navigator: Navigator,
    viewModel: DevEnvironmentProviderViewModel,
) {
    // Only the row whose id matches gets the highlight.
    val highlightModifier =
        if (highlightedEnvironment != null && devEnv.id.environmentId == highlightedEnvironment.environmentId)
            Modifier.highlightable(highlightedEnvironment, shape = backgroundShape)
        else Modifier
    // Rebuilt when the controller, navigator or environment changes, so the callback never uses a
    // stale environment.
    val onSelect: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit = remember(highlightController, navigator, devEnv) {
        { tab, highlightTarget -> onHighlightAndOpen(highlightController, navigator, devEnv, tab, highlightTarget) }
    }
    val onOpen: () -> Unit = remember(navigator, devEnv) { { navigator.navigate(Screen.GatewayEnvironment(devEnv.id)) } }
    EnvironmentItem(
        devEnv,
        projectsViewModelGetter(devEnv.id),
        toolListViewModelGetter(devEnv.id),
        highlightModifier,
        onSelect,
        onOpen,
    )
    // The environment is reported visible while its row is shown; re-keying closes the old notice first.
    DisposableEffect(devEnv.id) {
        val lifetime = viewModel.notifyEnvironmentVisible(devEnv.id)
        onDispose { lifetime.close() }
    }
}

private fun onHighlightAndOpen(
    highlightController: HighlightController,
    navigator: Navigator,
    environment: RemoteEnvironmentViewState,
    selectedTab: GatewayEnvironmentTab?,
    highlightTarget: HighlightTarget?,
) {
    // The highlight is requested before navigation, and only when a target is given. A null target
    // still navigates.
    highlightTarget?.let(highlightController::request)
    // A null tab always opens the environment screen on the Tools tab.
    navigator.navigate(Screen.GatewayEnvironment(environment.id, selectedTab ?: GatewayEnvironmentTab.Tools))
}

// Draws one environment item: its island, the clickable and right-click-aware
// column, the connection status, and either the empty state or the project list.
@Composable
internal fun EnvironmentItem(
    environment: RemoteEnvironmentViewState,
    projectListViewModel: ProjectListViewModel,
    toolListViewModel: StateFlow<ToolsListViewModel?>?,
    modifier: Modifier = Modifier,
    onClick: (GatewayEnvironmentTab?, HighlightTarget?) -> Unit,
    onShowMoreInfo: () -> Unit,
) {
    val i18n =
        LocalI18n.current
    // Right-click sets this flag, and the zebra content reads and resets it, so both sides must
    // share this one instance.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val actions by environment.actions.collectAsState()
    val projectListState by projectListViewModel.state.collectAsState()
    // Both nulls end up as an empty list: a missing flow, or a flow whose current model is null.
    // flatMapLatest drops the previous model's installed flow when the model changes, so tools
    // from an old model never show up.
    val installedTools by (toolListViewModel?.flatMapLatest { toolListViewModel ->
        if (toolListViewModel == null) {
            flowOf(emptyList())
        } else {
            toolListViewModel.installed.map { installed -> installed.tools }
        }
    } ?: flowOf(emptyList())).collectAsState(emptyList())

    Island {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val environmentStatus =
                com.jetbrains.toolbox.ui.views.getConnectionStatus(
                    environment.environmentState,
                    environment.agentState
                )

            val interactionSource = remember { MutableInteractionSource() }
            // Keyed on onClick so a new callback replaces the remembered lambda instead of a stale
            // one firing. A plain item click passes no tab and no highlight target.
            val onItemClick = remember(onClick) {
                {
                    onClick(null, null)
                }
            }
            // No key is needed because the lambda only captures the remembered state object, which
            // stays the same across recompositions.
            val onRightClickAction = remember {
                {
                    contextMenuExpandedState.value = true
                }
            }

            // clickable comes before padding, so the padded area is clickable and shows the
            // indication too. The caller's modifier is applied here, not to the Island.
            VerticalZebra(
                spacing = 0.25.unit,
                modifier = modifier
                    .clickable(interactionSource, LocalIndication.current, onClick = onItemClick)
                    .padding(
                        1.unit,
                        top = 0.5.unit,
                        end = 0.5.unit,
                        bottom = 0.5.unit
                    )
                    .onRightClick(onClick = onRightClickAction)
                    .then(
                        if (environmentStatus.isActive) {
                            Modifier.testTag("Environment.Active")
                        } else {
                            Modifier
                        }
                    )
                    .cursor(PointerIcon.Hand)
            ) {
                EnvironmentItemZebraContent(
                    environment,
                    environmentStatus,
                    onClick,
                    actions,
                    onShowMoreInfo,
                    i18n,
                    contextMenuExpandedState,
                    installedTools,
                )
            }

            // The project list shows whatever the status is. The empty-state content appears only
            // when there are no projects and the environment is active.
            if (!projectListState.environmentViewProjects().isEmpty()) {
                ViewSeparator(
                    PaddingValues(0.unit, 0.75.unit)
                )
                EnvironmentProjects(environment, projectListViewModel)
            } else {
                FadeInOut(
                    visible = environmentStatus.isActive,
                    enter = defaultVerticalExpandTransition,
                    exit = defaultVerticalShrinkTransition,
                ) {
                    EnvironmentItemEmptyContent(i18n, onClick)
                }
            }
        }
    }
}

// Header row above the environment hints, with a link that accepts all of them.
@Composable
private fun AllHintsHeader(
    i18n: I18n,
    hints: List<EnvironmentHintViewState>,
) =
    Row(
        Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
      SecondaryText(
          text = i18n.tr("Connections found on your computer"),
          modifier = Modifier.weight(1f),
      )
      // Keyed on the hint list, so the click handler is rebuilt only when the hints change and
      // always accepts the current list, one hint after another.
      val importHints: () -> Unit = remember(hints) { { hints.forEach { it.onAccept() } } }
      Link(text = i18n.tr("Import all"), onClick = importHints)
    }

@Composable
private fun EnvironmentHintItem(hint: EnvironmentHintViewState) {
    val i18n = LocalI18n.current
    // Island reads localIslandColor, so the hint card uses the secondary island background.
    CompositionLocalProvider(localIslandColor provides CrystalPalette.General.secondaryIslandBackground) {
        Island(borderColor = HintItemBorderColor.current) {
            EnvironmentHintItemContent(hint, i18n)
        }
    }
}

@Composable
fun EnvironmentHintProjectStubs(projectStubs: List<EnvironmentHintViewState.ProjectStubViewState>) {
    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        for (stub in projectStubs) {
            // Keying by name keeps each stub's composition state with that stub when the list is
            // reordered or items are inserted, rather than tying it to its position.
            key(stub.name) {
                ProjectStub(stub,
                    contentPadding = PaddingValues(
                        start = 3.unit,
                        top = DefaultItemVerticalPadding,
                        end = 0.5.unit,
                        bottom = DefaultItemVerticalPadding))
            }
        }
    }
}

@Composable
private fun ActiveConnectionStatusPlaceholder() {
    CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
        Row(Modifier, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty 18.dp box takes the same height as the LowResourceStatus pill.
            Box(modifier = Modifier.size(18.dp))
        }
    }
}

@Composable
private fun LowResourceStatus(modifier: Modifier = Modifier) {
    val backgroundColor = CrystalPalette.Statuses.darkYellowBackground.current
    val textColor = CrystalPalette.Statuses.darkYellow.current

    // Text in the pill inherits this colour and body3 style.
    WithContentColor(textColor, LocalTextStyle provides MaterialTheme.typography.body3) {
        val i18n = LocalI18n.current
        // Background comes before padding in the chain, so the horizontal padding sits inside the
        // coloured pill. With the 18.dp height, the 11.dp radius exceeds half the height (9.dp),
        // so the ends are fully rounded.
        val modifier = modifier.background(backgroundColor, RoundedCornerShape(11.dp))
            .padding(horizontal = 0.75.unit)

        HorizontalZebra(
            3.dp,
            modifier.height(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(lowResourceActiveConnectionHint(i18n))
        }
    }
}
