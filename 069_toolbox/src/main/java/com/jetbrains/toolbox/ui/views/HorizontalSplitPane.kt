package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import kotlinx.coroutines.launch
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor
import kotlin.math.abs

private val MinSidebarWidth = 120.dp
private val MaxSidebarWidth = 240.dp
val DefaultSidebarWidth = 200.dp
val CompactSidebarWidth = 56.dp
private val CompactBreakpoint = 88.dp
val HiddenSidebarWidth = 0.dp
private val HiddenBreakpoint = 28.dp

private val DividerWidth = 2.dp
private val DragHandleWidth = 8.dp

private val DividerPointerIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))
/**
 * Both side colors are fully transparent, so the gradient fades out at the ends. The dragged side
 * color reuses this one.
 */
private val DividerHoveredSideColor = ThemeColor(
    CrystalPalette.Grays.black100.copy(alpha = 0f),
    CrystalPalette.Grays.white100.copy(alpha = 0f)
)
private val DividerDraggedSideColor = DividerHoveredSideColor
private val DividerHoveredCenterColor = ThemeColor(CrystalPalette.Grays.black20, CrystalPalette.Grays.white20)
private val DividerDraggedCenterColor = ThemeColor(CrystalPalette.Grays.black40, CrystalPalette.Grays.white40)

/**
 * A horizontal split pane container, with the left sidebar having a fixed width and a draggable handle.
 * Optional [dragHandleModifier] is applied to the drag handle.
 * The user can drag the handle to resize the sidebar between [minSidebarWidth] and [maxSidebarWidth].
 * To support docking this pane to the edges of the window, the handle can be dragged all the way to the edges
 * (on the left side of the pane). When the handle crosses [compactBreakpoint], the sidebar animates to a
 * user defined [compactSidebarWidth]. When the handle crosses [hiddenBreakpoint], the sidebar animates to a
 * user defined [hiddenSidebarWidth] (usually 0) and becomes invisible. Meanwhile, when the handle crosses
 * [hiddenBreakpoint] again during dragging to the right, the sidebar will animate back to [compactSidebarWidth]
 * and becomes visible again.
 *
 * @property initialSidebarWidth the initial width of the sidebar. It can be anywhere between [hiddenSidebarWidth] and [maxSidebarWidth].
 * @property minSidebarWidth the minimum width of the sidebar that the user can set with the drag handle, default is 120.dp.
 * @property maxSidebarWidth the maximum width of the sidebar that the user can set with the drag handle, default is 240.dp.
 * @property compactSidebarWidth the width of the sidebar that the auto-resize logic will use as the compact width, default is 56.dp.
 * @property compactBreakpoint the threshold for the drag handle to cross when the sidebar should animate to the [compactSidebarWidth], default
 * is 88.dp.
 * @property hiddenSidebarWidth the width of the sidebar that the auto-resize logic will use as the hidden width, default is 0.dp.
 * @property hiddenBreakpoint the threshold for the drag handle to cross when the sidebar should animate to the [hiddenSidebarWidth], default
 * is 28.dp.
 * @property dividerWidth defines the width of the dragguard divider (the vertical line separating the sidebar from the main content), default is 2.dp.
 * @property dragHandleWidth defines the width of the interactive drag handle (including [dividerWidth]), default is 8.dp.
 * @property sidebarContent the sidebar content.
 * @property mainContent the main content.
 * @property dragHandleModifier optional modifier for the drag handle.
 * @property onDragHandleDoubleClick the callback when the user double clicks on the drag handle.
 * @property onDragHandleDrag the callback when the user drags the drag handle, the width is the current sidebar width, which is reported as
 * [minSidebarWidth], [maxSidebarWidth], [compactSidebarWidth] or [hiddenSidebarWidth] when it is close to one of them.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HorizontalSplitPane(
    initialSidebarWidth: Dp,
    modifier: Modifier = Modifier,
    dragHandleModifier: Modifier = Modifier,
    minSidebarWidth: Dp = MinSidebarWidth,
    maxSidebarWidth: Dp = MaxSidebarWidth,
    compactSidebarWidth: Dp = CompactSidebarWidth,
    compactBreakpoint: Dp = CompactBreakpoint,
    hiddenSidebarWidth: Dp = HiddenSidebarWidth,
    hiddenBreakpoint: Dp = HiddenBreakpoint,
    dividerWidth: Dp = DividerWidth,
    dragHandleWidth: Dp = DragHandleWidth,
    sidebarContent: @Composable BoxScope.() -> Unit,
    mainContent: @Composable BoxScope.() -> Unit,
    onDragHandleDoubleClick: () -> Unit = {},
    onDragHandleDrag: (Dp) -> Unit
) {
    // Together these checks fix the order hidden < hiddenBreakpoint < compact < compactBreakpoint
    // < min < max, and the defaults give 0 < 28 < 56 < 88 < 120 < 240 dp. The drag branches rely
    // on this order. A set that violates it throws IllegalArgumentException during composition.
    require(minSidebarWidth < maxSidebarWidth) { "minSidebarWidth ($minSidebarWidth) must be less than maxSidebarWidth ($maxSidebarWidth)" }
    require(compactSidebarWidth < minSidebarWidth) { "compactSidebarWidth ($compactSidebarWidth) must be less than minSidebarWidth ($minSidebarWidth)" }
    require(compactSidebarWidth < compactBreakpoint) { "compactSidebarWidth ($compactSidebarWidth) must be less than compactBreakpoint ($compactBreakpoint)" }
    require(compactBreakpoint < minSidebarWidth) { "compactBreakpoint ($compactBreakpoint) must be less than minSidebarWidth ($minSidebarWidth)" }
    require(hiddenBreakpoint < compactSidebarWidth) { "hiddenBreakpoint ($hiddenBreakpoint) must be less than compactSidebarWidth ($compactSidebarWidth)" }
    require(hiddenSidebarWidth < hiddenBreakpoint) { "hiddenSidebarWidth ($hiddenSidebarWidth) must be less than hiddenBreakpoint ($hiddenBreakpoint)" }

    val density = LocalDensity.current
    val coroutineScope = rememberCoroutineScope()

    var dragHandleHovered by remember { mutableStateOf(false) }
    var dragHandlePressed by remember { mutableStateOf(false) }
    var dragHandleDragged by remember { mutableStateOf(false) }
    var pointerPosition by remember { mutableStateOf(Offset.Unspecified) }

    val minSidebarWidthPx= with(density) { minSidebarWidth.toPx() }
    val maxSidebarWidthPx = with(density) { maxSidebarWidth.toPx() }
    val compactSidebarWidthPx = with(density) { compactSidebarWidth.toPx() }
    val compactBreakpointPx = with(density) { compactBreakpoint.toPx() }
    val hiddenSidebarWidthPx = with(density) { hiddenSidebarWidth.toPx() }
    val hiddenBreakpointPx = with(density) { hiddenBreakpoint.toPx() }
    // The width is clamped to [hidden, max], not [min, max], so a pane can start compact or
    // hidden.
    val initialSidebarWidthPx = with(density) { initialSidebarWidth.toPx() }
        .coerceIn(hiddenSidebarWidthPx, maxSidebarWidthPx)

    // This remember has no key, so the Animatable is created once. Later changes to the initial
    // width arrive through the effect below.
    val sidebarWidthAnimationState = remember { Animatable(initialSidebarWidthPx) }

    // snap to the initial width whenever it changes
    LaunchedEffect(initialSidebarWidthPx) {
        // snapTo jumps without animating and cancels any animation in flight.
        sidebarWidthAnimationState.snapTo(initialSidebarWidthPx)
    }

    val animatedSidebarWidth = with(density) { sidebarWidthAnimationState.value.toDp() }

    // The override covers the whole pane while dragging, so the resize cursor stays even when the
    // pointer runs ahead of the handle.
    val hoverIconModifier = if (dragHandleHovered || dragHandleDragged) {
        Modifier.pointerHoverIcon(DividerPointerIcon, overrideDescendants = true)
    } else {
        Modifier
    }

    Box(modifier = hoverIconModifier.then(modifier)) {
        Row(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.width(animatedSidebarWidth).fillMaxHeight()) {
                sidebarContent()
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // zIndex(1f) is needed because mainContent is placed later in the same Box and
                // would otherwise draw over the handle and take its input first. The handle
                // overlaps the main content's left edge, and the sidebar width does not include
                // it.
                val dragHandleModifier = dragHandleModifier
                    .zIndex(1f)
                    .width(dragHandleWidth)
                    .fillMaxHeight()
                    .onPointerEvent(PointerEventType.Enter) { dragHandleHovered = true }
                    .onPointerEvent(PointerEventType.Exit) { dragHandleHovered = false }
                    .onPointerEvent(PointerEventType.Press) { dragHandlePressed = true }
                    .onPointerEvent(PointerEventType.Release) { dragHandlePressed = false }
                    .onPointerEvent(PointerEventType.Move) { event ->
                        event.changes.firstOrNull()?.let { change ->
                            change.consume()
                            // This is stored in handle-local coordinates. The divider gradient
                            // follows its y, and the drag math uses its x. Consuming the change
                            // keeps Move from reaching the content beneath.
                            pointerPosition = change.position
                        }
                    }
                    .pointerInput(Unit) {
                        detectTapGestures(onDoubleTap = { onDragHandleDoubleClick() })
                    }
                    .pointerInput(dragHandleWidth, compactSidebarWidth, compactBreakpoint, hiddenBreakpoint, minSidebarWidth, maxSidebarWidth) {
                        detectHorizontalDragGestures(
                            onDragStart = { dragHandleDragged = true },
                            onDragEnd = {
                                dragHandleDragged = false
                                onDragHandleDrag(
                                    sidebarWidthAnimationState.targetValue
                                        .normalizedReportWidth(density, hiddenSidebarWidth, compactSidebarWidth, minSidebarWidth, maxSidebarWidth)
                                )
                            },
                            onDragCancel = {
                                dragHandleDragged = false
                                onDragHandleDrag(
                                    sidebarWidthAnimationState.targetValue
                                        .normalizedReportWidth(density, hiddenSidebarWidth, compactSidebarWidth, minSidebarWidth, maxSidebarWidth)
                                )
                            },
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()

                                // the horizontal pointer position in the root container
                                val pointerPositionX = with(density) {
                                    // The handle's center is taken as the sidebar edge. Example at
                                    // density 1: width 120, handle 8, pointer at x = 6 inside the
                                    // handle gives 120 - 4 + 6 = 122. pointerPosition is the last
                                    // Move position, not this drag change's position.
                                    sidebarWidthAnimationState.value - (dragHandleWidth / 2).toPx() + pointerPosition.x
                                }

                                when {
                                    // [hiddenBreakpoint, compactBreakpoint]: user is dragging the sidebar to the left, trying to collapse it, and crosses
                                    // hiddenBreakpoint (from right to left), we snap it to hidden sidebar width even before dragging the thumb to the left
                                    // edge of the pane
                                    dragAmount < 0 && pointerPositionX <= hiddenBreakpointPx -> {
                                        // The when branches are tried top to bottom and the first
                                        // match wins, so this leftward collapse check beats every
                                        // branch below. Comparing against the exact target skips
                                        // relaunching once the width has settled there. While the
                                        // animation runs the value still differs, so further
                                        // leftward events relaunch and report again.
                                        if (sidebarWidthAnimationState.value != hiddenSidebarWidthPx) {
                                            // The callback gets the target width at once, before
                                            // the 150 ms animation finishes.
                                            coroutineScope.launch { sidebarWidthAnimationState.animateTo(hiddenSidebarWidthPx, sidebarAnimationSpec()) }
                                            onDragHandleDrag(hiddenSidebarWidth)
                                        }
                                    }

                                    // [hiddenBreakpoint, compactBreakpoint]: user is dragging the sidebar to the right, trying to expand it, and crosses
                                    // hiddenBreakpoint (from left to right), we snap it to the compact sidebar width even before dragging the thumb to the
                                    // compactBreakpoint
                                    dragAmount > 0
                                            && sidebarWidthAnimationState.value <= hiddenSidebarWidthPx
                                            && pointerPositionX >= hiddenBreakpointPx -> {
                                        // Given the checks at the top, the compact width already
                                        // lies in [hidden, max], so this coerce never changes it.
                                        val targetWidthPx = compactSidebarWidthPx.coerceIn(hiddenSidebarWidthPx, maxSidebarWidthPx)
                                        if (sidebarWidthAnimationState.value != targetWidthPx) {
                                            coroutineScope.launch { sidebarWidthAnimationState.animateTo(targetWidthPx, sidebarAnimationSpec()) }
                                            onDragHandleDrag(compactSidebarWidth)
                                        }
                                    }

                                    // [compactBreakpoint, minSidebarWidth]: user is dragging the sidebar to the right and the pointer is still left of
                                    // compactBreakpoint, so we do not expand it until the drag pointer crosses compactBreakpoint (the case below)
                                    dragAmount > 0 && pointerPositionX < compactBreakpointPx -> {}

                                    // [compactBreakpoint, minSidebarWidth]: user is dragging the sidebar to the left, trying to collapse it, and crosses
                                    // compactBreakpoint, even before dragging the thumb to the left edge of the pane
                                    dragAmount < 0 && pointerPositionX <= compactBreakpointPx -> {
                                        // As above, the coerce never changes the compact width.
                                        val targetWidthPx = compactSidebarWidthPx.coerceIn(hiddenSidebarWidthPx, maxSidebarWidthPx)
                                        if (sidebarWidthAnimationState.value != targetWidthPx) {
                                            coroutineScope.launch { sidebarWidthAnimationState.animateTo(targetWidthPx, sidebarAnimationSpec()) }
                                            onDragHandleDrag(compactSidebarWidth)
                                        }
                                    }

                                    // [compactBreakpoint, minSidebarWidth]: user is dragging the sidebar to the right, trying to expand it, and crosses
                                    // compactBreakpoint, we snap it to the minSidebarWidth even before dragging the thumb to minimum width
                                    dragAmount > 0
                                            && sidebarWidthAnimationState.value <= compactSidebarWidthPx
                                            && pointerPositionX >= compactBreakpointPx -> {
                                        // This is reached only after the pointer passes
                                        // compactBreakpoint while the sidebar is at or below
                                        // compact width. The sidebar jumps to min rather than
                                        // following the pointer, e.g. 56 to 120 dp with the
                                        // defaults.
                                        val targetWidthPx = minSidebarWidthPx.coerceIn(hiddenSidebarWidthPx, maxSidebarWidthPx)
                                        if (sidebarWidthAnimationState.value != targetWidthPx) {
                                            coroutineScope.launch { sidebarWidthAnimationState.animateTo(targetWidthPx, sidebarAnimationSpec()) }
                                            onDragHandleDrag(minSidebarWidth)
                                        }
                                    }

                                    // [hiddenSidebarWidth, minSidebarWidth]: user is dragging from the minSidebarWidth at the edge of the pane, trying to expand the
                                    // sidebar to the right, we do not resize until the pointer position is in the divider line as the curor can be far away from the
                                    // center of the pane thumb handle
                                    sidebarWidthAnimationState.value <= minSidebarWidthPx && change.position.x < with(density) { dragHandleWidth.toPx() / 2 } -> {}

                                    // [minSidebarWidth, maxSidebarWidth]: user is dragging from the maxSidebarWidth at the edge of the pane, trying to expand the
                                    // sidebar to the left, we do not resize until the pointer position is in the divider line as the curor can be far away from the
                                    // center of the pane thumb handle
                                    sidebarWidthAnimationState.value >= maxSidebarWidthPx && change.position.x > with(density) { dragHandleWidth.toPx() / 2 } -> {}

                                    // [minSidebarWidth, maxSidebarWidth]: normally resize the sidebar on drag
                                    else -> {
                                        // The empty branches above exist because this branch
                                        // clamps to [min, max]: any drag that reached it from a
                                        // compact or hidden width would jump straight to min.
                                        // Example at density 1: width 240, dragAmount +5 gives
                                        // 245, clamped to 240, so the check below skips the
                                        // launch. The sum starts from the current, possibly
                                        // mid-animation value, not the last target.
                                        val newSidebarWidth = (sidebarWidthAnimationState.value + dragAmount)
                                            .coerceIn(minSidebarWidthPx, maxSidebarWidthPx)
                                        if (newSidebarWidth != sidebarWidthAnimationState.value) {
                                            // Every drag event launches a new animateTo.
                                            // Animatable cancels the one already running, so the
                                            // width keeps chasing the latest target.
                                            coroutineScope.launch { sidebarWidthAnimationState.animateTo(newSidebarWidth, sidebarAnimationSpec()) }
                                        }
                                    }
                                }
                            }
                        )
                    }

                Box(
                    modifier = dragHandleModifier,
                    contentAlignment = Alignment.Center
                ) {
                    PaneDivider(
                        width = dividerWidth,
                        pointerPosition = pointerPosition,
                        hovered = dragHandleHovered,
                        pressed = dragHandlePressed,
                        dragged = dragHandleDragged
                    )
                }

                mainContent()
            }
        }
    }
}

@Composable
private fun PaneDivider(
    width: Dp,
    pointerPosition: Offset,
    hovered: Boolean,
    pressed: Boolean,
    dragged: Boolean
) {
    val density = LocalDensity.current
    // This is remembered once. targetState follows hovered on every recomposition, while
    // currentState lags until the transition settles, which the delay check below reads.
    val state = remember { MutableTransitionState(hovered) }
        .apply { targetState = hovered }
    val isHoveredTransition = rememberTransition(state, transitionLabel = "HoveredTransition")

    val transitionEdgeColor = if (!pressed && !dragged) {
        if (hovered) {
            DividerHoveredSideColor.current
        } else {
            Color.Transparent
        }
    } else {
        DividerDraggedSideColor.current
    }
    val transitionCenterColor = if (!pressed && !dragged) {
        if (hovered) {
            DividerHoveredCenterColor.current
        } else {
            Color.Transparent
        }
    } else {
        DividerDraggedCenterColor.current
    }

    // Only the start of a hover outside a drag waits 200 ms before the colors switch. Leaving,
    // pressing and dragging switch at once. snap means no color interpolation.
    val delay = if (!dragged && !isHoveredTransition.currentState && isHoveredTransition.targetState) {
        200
    } else {
        0
    }
    val dividerEdgeColor = animateColorAsState(transitionEdgeColor, animationSpec = snap(delay))
    val dividerCenterColor = animateColorAsState(transitionCenterColor, animationSpec = snap(delay))

    // height of the container the composable takes
    var containerHeight by remember { mutableStateOf(Float.NaN) }
    // the y / height ratio at the topmost center
    val topCenterRatio = with(containerHeight) {
        // The height is NaN until the first layout pass. Until then the top ratio is 0 and the
        // peak sits in the middle.
        if (isNaN()) {
            0f
        } else {
            // This keeps the highlight's peak at least 32 dp from each end, or in the middle when
            // the divider is shorter than 64 dp. Example at density 1: height 400 px gives 0.08
            // and 0.92, so a pointer at y = 10 is drawn at 0.08.
            with(density) { 32.dp.toPx() / containerHeight }.coerceAtMost(0.5f)
        }
    }
    // the y / height ratio at the bottommost center
    val bottomCenterRatio = 1 - topCenterRatio
    // the y / height ratio at the actual pointer position
    val centerRatio = if (containerHeight.isNaN()) {
        0.5f
    } else {
        (pointerPosition.y / containerHeight).coerceIn(topCenterRatio, bottomCenterRatio)
    }

    // The highlight peaks at the pointer's height and fades to the edge color at the top and
    // bottom.
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(
                Brush.verticalGradient(
                    0f to dividerEdgeColor.value,
                    centerRatio to dividerCenterColor.value,
                    1f to dividerEdgeColor.value
                )
            )
            .onGloballyPositioned { coordinates ->
                containerHeight = coordinates.size.height.toFloat()
            }
    )
}

/**
 * Every sidebar resize uses this 150 ms EaseOut tween. It is generic, so any animated type can
 * reuse it.
 */
fun <T> sidebarAnimationSpec(): DurationBasedAnimationSpec<T> = tween(durationMillis = 150, easing = EaseOut)

// reports the first of the given widths lying within 1.dp of this pixel width, otherwise this width in dp
private fun Float.normalizedReportWidth(density: Density, vararg useDpWhen: Dp): Dp {
    val widthPx = this
    with(density) {
        val tolerancePx = 1.dp.toPx()
        useDpWhen.forEach {
            // Example at density 1: 119.4 px lies within 1 px of 120.dp, so 120.dp is reported,
            // while 110 px matches nothing and is reported as 110.dp. If several widths lie within
            // the tolerance, the first one listed wins.
            if (abs(widthPx - it.toPx()) <= tolerancePx) {
                return it
            }
        }
        return widthPx.toDp()
    }
}
