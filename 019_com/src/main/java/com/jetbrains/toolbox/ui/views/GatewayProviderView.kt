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
      if (navigator.current.value == Screen.GatewayProvider(viewModel.id)) {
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
  toolListViewModelGetter: (DevEnvironmentId) -> StateFlow<ToolsListViewModel>?,
  selfUpdates: SelfUpdateViewModel,
  providerSelectorViewModel: ProviderSelectorViewModel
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
  val newEnvironmentPage = remember { viewState.newEnvironmentPage }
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
