/*
 * Renders a chat's messages in a session-keyed vertical scroll box that follows new content while
 * the user stays at the bottom. It also shows a scrollbar while hovered and a floating button that
 * jumps to the end. Several LaunchedEffects share mutable states. The measured viewport height and
 * the heights handed to rosterContent produce a filler height. Scroll-state changes set the
 * isBottom flag, and isBottom decides whether growing content triggers an auto-scroll. A
 * snapshotFlow over the remaining scroll distance toggles the button.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.roster

import androidx.compose.animation.expandIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.shrinkOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.ai.chat.entities.ChatStorageEntity
import com.jetbrains.toolbox.ai.chat.state.ExistingChatState
import com.jetbrains.toolbox.ai.chat.ui.MaxChatWidth

import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.SmoothScrollingDirectionProvider
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.animations.fastTween
import org.jetbrains.crystal.decorations.hoverable
import org.jetbrains.crystal.DefaultButtonShape as defaultButtonShape
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalScrollbar
import org.jetbrains.crystal.layout.DefaultScrollbarPadding
import org.jetbrains.crystal.theme.CrystalPalette

private val WidgetBottomPadding = 2.unit
private val ViewportMandatoryBottomSpacer = 2.unit

/**
 * The button appears only when more than this distance remains below the current position, so the
 * bottom padding and spacer alone never count as unread content.
 */
private val ScrollToEndButtonThreshold = WidgetBottomPadding + ViewportMandatoryBottomSpacer

@Composable
fun MessageRoster(
    chat: ExistingChatState,
    storage: ChatStorageEntity,
    modifier: Modifier = Modifier,
    scrollableModifier: Modifier = Modifier,
    scrollbarModifier: Modifier = Modifier,
    scrollbarPadding: PaddingValues = DefaultScrollbarPadding,
    maxWidth: Dp = MaxChatWidth,
) {
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Keyed on the session, so a new chat gets a fresh state at offset 0. The first effect then
    // scrolls it to the end if the content overflows.
    val scrollState = remember(chat.session) { ScrollState(0) }
    // Only hover changes this, and it is not session-keyed, so it survives a session switch.
    val visible = remember { mutableStateOf(false) }
    val adapter = rememberScrollbarAdapter(scrollState)
    // Starts true so a freshly opened session follows its content downward.
    val isBottom = remember(chat.session) { mutableStateOf(true) }

    // Scroll values are in pixels, so the dp threshold is converted once per density.
    val threshold = remember(density) { with(density) { ScrollToEndButtonThreshold.roundToPx() } }
    val showButton = remember { mutableStateOf(false) }

    val viewportHeight = remember { mutableStateOf(0.dp) }
    val lastScrolledUserInputToTopHeight = remember { mutableStateOf(0.dp) }
    // Null means no input height has been set for this session yet. The first effect then scrolls
    // even if isBottom is false.
    val lastInputHeight = remember(chat.session) { mutableStateOf<Dp?>(null) }
    val viewportFillerHeight = remember { mutableStateOf(0.dp) }

    // scroll on message height change or input change
    LaunchedEffect(scrollState.canScrollForward, scrollState.maxValue, lastInputHeight.value) {
        // For example, if the user has scrolled up and a message grows, maxValue changes and this
        // reruns. It does not scroll unless the input height is still null.
        if (scrollState.canScrollForward && (isBottom.value || lastInputHeight.value == null)) {
            scrollState.animateScrollTo(scrollState.maxValue)
        }
    }

    // filler below the messages: the part of the viewport they don't take
    LaunchedEffect(viewportHeight.value, lastScrolledUserInputToTopHeight.value, lastInputHeight.value) {
        // Worked case: with a 600dp viewport, 200dp above the scrolled input and a 150dp input,
        // the filler is 250dp minus the spacer. It is clamped at 0dp once the content exceeds the
        // viewport.
        val newFillerHeight = maxOf(
            a = viewportHeight.value - (
                    lastScrolledUserInputToTopHeight.value +
                            (lastInputHeight.value ?: 0.dp) +
                            ViewportMandatoryBottomSpacer
                    ),
            b = 0.dp
        )

        // The filler collapsing from positive to zero means the content now fills the viewport.
        // Clearing isBottom here stops further automatic scrolling to the end.
        if (viewportFillerHeight.value > 0.dp && newFillerHeight == 0.dp) {
            isBottom.value = false
        }

        viewportFillerHeight.value = newFillerHeight
    }

    // tracking isBottom if viewport is larger than total message height
    LaunchedEffect(scrollState.isScrollInProgress, scrollState.canScrollForward, scrollState.lastScrolledForward) {
        // With nothing left to scroll forward, the view is already at the end, so it counts as the
        // bottom.
        if (!scrollState.canScrollForward) {
            isBottom.value = true
        }

        // A backward scroll while more content remains marks the user as having left the bottom.
        if (scrollState.canScrollForward && scrollState.lastScrolledBackward) {
            isBottom.value = false
        }
    }

    LaunchedEffect(scrollState, threshold) {
        // Remaining distance to the end, in pixels. distinctUntilChanged passes only flips, and
        // the debounce makes showing wait 200ms but hiding only 100ms.
        snapshotFlow { scrollState.maxValue - scrollState.value }
            .map { it > threshold }
            .distinctUntilChanged()
            .debounce { condition ->
                if (condition) 200 else 100
            }
            .collect { showButton.value = it }
    }

    val sessionKey = chat.session
    // State inside this block is rebuilt per session. Above, the scroll position, bottom flag and
    // input height are keyed on the session as well.
    key(sessionKey) {
        // The measured height of this box is the viewport height that the filler effect uses.
        BoxWithConstraints(
            modifier = Modifier
                .onGloballyPositioned { visibleAreaCoordinate ->
                    viewportHeight.value = with(density) {
                        visibleAreaCoordinate.size.height.toDp()
                    }
                }
                .hoverable(
                    onHoverEnter = { visible.value = true },
                    onHoverExit = { visible.value = false },
                )
                .fillMaxSize()
                .scrollable(
                    state = scrollState,
                    orientation = Orientation.Vertical,
                    reverseDirection = true,
                )
                .then(modifier),
            contentAlignment = Alignment.TopCenter,
        ) {
            // rosterContent shares this scrollState and receives the mutable height states that
            // the filler effect reads.
            SmoothScrollingDirectionProvider(
                content = rosterContent(
                    constraints = this,
                    maxWidth = maxWidth,
                    scrollState = scrollState,
                    scrollableModifier = scrollableModifier,
                    storage = storage,
                    density = density,
                    scrollableHeight = lastScrolledUserInputToTopHeight,
                    inputHeight = lastInputHeight,
                    viewportFillerHeight = viewportFillerHeight,
                )
            )

            // Shown only while the pointer is over the box, via the hover callbacks above.
            VerticalScrollbar(
                visible = visible.value,
                adapter = adapter,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .then(scrollbarModifier),
                padding = scrollbarPadding,
            )

            // The button scales and expands from the bottom center when the debounced flag turns
            // true, and shrinks back toward it when the flag turns false.
            FadeInOut(
                visible = showButton.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = scaleIn(fastTween())
                    .plus(expandIn(animationSpec = fastTween(), expandFrom = Alignment.BottomCenter)),
                exit = scaleOut(fastTween())
                    .plus(shrinkOut(animationSpec = fastTween(), shrinkTowards = Alignment.BottomCenter)),
            ) {
                ScrollToEndButton {
                    // animateScrollTo suspends, so it runs in the remembered scope and targets
                    // whatever maxValue is at click time.
                    scope.launch { scrollState.animateScrollTo(scrollState.maxValue) }
                }
            }
        }
    }
}

/**
 * A padded button with a down-arrow glyph, drawn on the popup background color in the default
 * button shape.
 */
@Composable
private fun ScrollToEndButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Button(
        onClick,
        modifier
            .padding(bottom = 2.unit)
            .background(CrystalPalette.General.popupBackground.current, defaultButtonShape),
    ) {
        BasicText("↓")
    }
}
