// Pieces of 019 GatewayProviderView.kt that no built code calls (commonErrorNotifierForProvider, FeedbackContainer, HintViewItem); see left-out.txt.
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
import org.jetbrains.crystal.animations.animatedBorder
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

/**
 * Error notifier for the [GatewayProviderView], displays all the notifications in the "layout header" section of the view.
 * Error are shown on the [GatewayUiPage] created for [viewModel], if not null.
 */
fun commonErrorNotifierForProvider(
  scope: CoroutineScope,
  viewModel: DevEnvironmentProviderViewModel,
  navigator: Navigator
): (Throwable) -> Unit {
  // Returns a lambda that captures the scope, view model and navigator. Each call reads the
  // provider's page state and the current screen at that moment, not when the notifier was built.
  // If no localizable message can be extracted, the fixed fallback text is used.
  return { throwable: Throwable ->
    val message = extractLocalizableMessage(throwable) ?: "Unexpected error occurred"
    // Runs before logging and before any notification, so if this call throws, nothing is logged
    // or shown for the throwable.
    rethrowFatalErrors(throwable)
    Logger.error(throwable, "Error visible to the user: $message")
    // We'd like to show all the notifications of the provider only in its page,
    // but if this provider is the ready state page, show the notification on the screen.
    if (viewModel.state.value.currentPage is AbstractEnvironmentProvider.State.Inactive) {
      // The notification is attached to the provider only while that provider's own screen is on
      // top. The screen is matched by comparing the provider id with the id in the view model
      // state; any other screen falls through to the blocking show.
      if ((navigator.current.value as? Screen.GatewayProvider)?.providerId == viewModel.state.value.id) {
        // The launched coroutine owns the notification. It is added, then the coroutine stays
        // suspended until the scope is cancelled.
        scope.launch {
          val notification = viewModel.environmentProviderNotificationModel.addNotification(message, discoverable = false)
          try {
            // Suspends forever, so the notification stays visible exactly as long as the scope
            // lives.
            awaitCancellation()
          } finally {
            // Runs on cancellation of the scope, which removes the notification together with the
            // view that owns the scope.
            notification.close()
          }
        }
      } else {
        // Used when the user is elsewhere. The same non-discoverable message goes through
        // showAndGet instead of a scope-bound notification.
        viewModel.environmentProviderNotificationModel.showAndGet(message, discoverable = false)
      }
    } else {
      // For any page other than Inactive, the message goes to the new-environment page model. The
      // safe call means that if that model is null, the error is only logged.
      viewModel.newEnvironmentUiPageViewModel?.addNotificationToNotificationsModel(message, false)
    }
  }
}

@Composable
internal fun FeedbackContainer(viewModel: DevEnvironmentProviderViewModel) {
  // Starts at false with target true, so AnimatedVisibility plays the enter transition when it is
  // first composed instead of appearing already shown.
  val animateAppear = remember { MutableTransitionState(false).apply { targetState = true } }
  val density = LocalDensity.current

  // False during the first composition. Because of this, the widget is never shown in the very
  // first frame, even if the flow already reports true.
  var isInitialized by remember {
    mutableStateOf(false)
  }

  val shouldDisplayFeedbackWidget by viewModel.shouldDisplayFeedbackWidget().collectAsState()
  // Both conditions must hold. For example, isInitialized true with a flow value of false hides
  // the widget, and the reverse does too.
  val visible = isInitialized && shouldDisplayFeedbackWidget

  // Runs after a composition has been applied. Flipping the state here triggers one more
  // recomposition, in which visible can become true.
  SideEffect {
    isInitialized = true
  }

  if (visible) {
    with(density) {
      // The density receiver is needed so that roundToPx can turn the 16 dp start size of the
      // expand animation into pixels. The widget grows from the top-end corner while fading in.
      AnimatedVisibility(
        visibleState = animateAppear,
        modifier = Modifier.port(),
        enter = fadeIn() + expandIn(expandFrom = Alignment.TopEnd) { IntSize(16.dp.roundToPx(), 16.dp.roundToPx()) },
      ) {
        // The builder wires the view model's feedback action as the click handler and sets
        // hide-after-click to true.
        Widget(viewModelWrapper = viewModel) {
          onClick(viewModel.feedbackWidgetClickedAction)
          alwaysHideAfterClick(true)
        }
      }
    }
  }
}

/**
 * Convenience overload that supplies a 14 dp lightbulb image as the icon. The null content
 * description marks the image as decorative for accessibility.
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

  // Recomputed only when text changes. The key is applied as the test tag of the text so tests can
  // locate this hint.
  val testingId = remember(text) {
    text.key
  }

  // Shared by hoverable and collectIsHoveredAsState. The hover state therefore reflects only the
  // element carrying pointerModifier, which is the main text, not the link.
  val interactionSource = remember { MutableInteractionSource() }
  val isHovered by interactionSource.collectIsHoveredAsState()
  // Holds the last layout reported by the text. It is null until the first layout, and both
  // pointer handlers skip hit testing while it is null.
  var textRef by remember { mutableStateOf<TextLayoutResult?>(null) }

  // Applied only to the main text. It combines hover tracking, consumption of moves over tagged
  // spans, and the press-to-click loop below.
  val pointerModifier = Modifier.hoverable(interactionSource)
    .onPointerEvent(PointerEventType.Move) { change ->
      change
        .changes.forEach { pointerInputChange ->
          val position = pointerInputChange.position

          val layout = textRef
          layout?.apply {
            // getOffsetForPosition snaps to the nearest character, so the line-right check ensures
            // the pointer is over actual glyphs rather than the blank area past the end of the
            // line.
            if (getLineRight(getLineForOffset(getOffsetForPosition(position))) >= position.x)
              getClickableOffset(position)?.let {
                getClickableSpan(it)
              }?.tag?.let {
                // A move over a span whose tag is non-null is consumed, so handlers further along
                // do not act on it.
                pointerInputChange.consume()
              }
          }
        }
    }.pointerInput(null) {
      // Loops for the lifetime of the modifier. Only Press events start click detection; all other
      // event types are skipped at the continue below.
      awaitPointerEventScope {
        while (true) {
          data class MouseButtons(val left: Boolean, val right: Boolean)

          val pointerEvent = awaitPointerEvent()
          if (pointerEvent.type == PointerEventType.Press) {
            /**
             * Thresholds for pruning the buffer: an entry is dropped only when it is older than
             * 1000 ms and the pointer has moved more than 7 px from it.
             */
            val maxDistancePixels = 7f
            val maxDurationMillis = 1000L
            /**
             * Holds at most one entry, because eventBuilder clears it before adding.
             */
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

            /**
             * Each call resets the buffer to a single entry holding the press event's buttons and
             * the current time, then calls onClick once.
             */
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
             * The block has three exits. It returns Unit after a button change, in which case
             * onClick has already fired. It yields null on break or on timeout. A null result
             * triggers eventBuilder through the elvis operator, so a plain press and release
             * within the timeout produces exactly one onClick.
             */
            withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {

              do {
                val currentEvent = awaitPointerEvent(PointerEventPass.Main)
                // Releasing any pointer ends the wait, so the click fires on release.
                if (!currentEvent.changes.all { it.pressed }) break

                val currentTime = System.currentTimeMillis()
                // Pressing or releasing another button while held, for example adding the right
                // button during a left press, fires onClick immediately and skips the elvis
                // fallback.
                if (currentEvent.buttons.run { isPrimaryPressed != pointerEvent.buttons.isPrimaryPressed || isSecondaryPressed != pointerEvent.buttons.isSecondaryPressed }) {
                  eventBuilder(currentEvent)
                  return@withTimeoutOrNull Unit
                } else {
                  // Scroll, Enter and Exit are consumed and ignored, keeping the wait alive. Any
                  // other non-Move type ends it and falls through to the click.
                  if (currentEvent.type == PointerEventType.Scroll || currentEvent.type == PointerEventType.Enter || currentEvent.type == PointerEventType.Exit) {
                    currentEvent.changes.forEach { it.consume() }
                    continue
                  } else if (currentEvent.type != PointerEventType.Move) break

                  // Drops entries that are both older than 1000 ms and more than 7 px from the
                  // current position. For example, a press 1.2 s earlier at (0,0) with the pointer
                  // now at (10,0) is removed.
                  val iterator = clickBuffer.iterator()
                  while (iterator.hasNext()) {
                    val mouseButtonsWithEventTimeAndPosition = iterator.next()
                    val pressTime = mouseButtonsWithEventTimeAndPosition.third
                    if (currentTime - pressTime <= maxDurationMillis) continue // If the press time exceeded longPressTimeOut ...
                    val pressingEvent = mouseButtonsWithEventTimeAndPosition.first
                    if ((pressingEvent.changes.first().previousPosition - currentEvent.changes.first().previousPosition).getDistance() <= maxDistancePixels) continue // ...And passed less than 7px (from press position)...

                    iterator.remove()
                  }
                  // The buffer is filled only by eventBuilder, so a Move that arrives before any
                  // button change finds it empty and ends the wait with a click.
                  if (clickBuffer.isEmpty()) break

                  if (currentEvent.buttons.run { isPrimaryPressed != pointerEvent.buttons.isPrimaryPressed || isSecondaryPressed != pointerEvent.buttons.isSecondaryPressed }) {
                    eventBuilder(currentEvent)
                  }
                  // Moves during a held press are consumed so that other handlers do not react
                  // while the click is being decided.
                  currentEvent.changes.forEach { it.consume() }
                }
              } while (true)
              // Null is the signal for the elvis operator below to fire the click for the original
              // press.
              null
            } ?: eventBuilder(pointerEvent)
          } else {
            continue
          }
        }
      }
    }

  // With a link, the hint dims to 0.8 and brightens to 1 while the main text is hovered. Without a
  // link, it stays fully opaque.
  val contentAlpha by remember {
    derivedStateOf {
      if (link != null) {
        if (isHovered) 1f else 0.8f
      } else 1f
    }
  }


  CompositionLocalProvider(LocalContentColor provides GatewayUITheme.colors.font) {
    // Intrinsic minimum height sizes the row to its tallest child. The caller's modifier is
    // applied before the 10 dp horizontal padding, so that padding sits inside any size or
    // background the caller sets.
    Row(
      Modifier.height(intrinsicSize = IntrinsicSize.Min)
        .then(modifier)
        .padding(horizontal = 10.dp)
        .wrapContentHeight(),
      verticalAlignment = Alignment.Top,
    ) {
      // The alpha covers the icon, the text and the link alike.
      CompositionLocalProvider(LocalContentAlpha provides contentAlpha) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          icon()

          Spacer(Modifier.requiredWidth(6.dp))

          // Unbounded wrapContentWidth lets the text and link measure at their full width even
          // when the parent offers less.
          Row(Modifier.wrapContentWidth(unbounded = true).recomposeHighlighter(refresher = recomposeHighlighter)) {
            // onTextLayout feeds textRef, which both pointer handlers use to find clickable spans
            // under the cursor.
            LocalizedText(
              text = text.toString(),
              overflow = null,
              textAlign = TextAlign.Start,
              placeholderAs = {},
              onTextLayout = { textRef = it },
              modifier = pointerModifier.testTag(testingId),
              inlineTextContent = mapOf(),
            )

            // The link is plain styled text in the focused color placed 4 dp after the hint. It
            // carries no pointer handler of its own, so onClick is driven only by presses on the
            // main text.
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
