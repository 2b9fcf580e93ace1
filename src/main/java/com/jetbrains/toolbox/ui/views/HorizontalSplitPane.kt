/*
 * Lays out a resizable sidebar next to a main area. The sidebar width is kept in pixels in one
 * Animatable, and a drag handle at the main area's left edge changes it. A horizontal drag resizes
 * freely between the minimum and maximum widths. Crossing breakpoints, with hysteresis, snaps the
 * sidebar to a compact or hidden width. Each width change is reported to the caller, debounced for
 * snaps and sent directly when the drag ends. A divider gradient follows the pointer, and optional
 * debug lines mark every width and breakpoint.
 */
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import java.awt.Cursor

import kotlin.math.abs
import kotlin.time.Duration.Companion.milliseconds

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Width changes leave through onDragHandleDrag as Dp values, snapped to known widths on drag end.
 * A change to initialSidebarWidth is applied again only while no drag is running.
 */
@Suppress("MatchingDeclarationName")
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
    displayBreakpoints: Boolean = false,
    sidebarContent: @Composable BoxScope.() -> Unit,
    mainContent: @Composable BoxScope.() -> Unit,
    onDragHandleDoubleClick: () -> Unit = {},
    onDragHandleDrag: (Dp) -> Unit,
) {
    // Together these checks force hiddenSidebarWidth < hiddenBreakpoint < compactSidebarWidth <
    // compactBreakpoint < minSidebarWidth < maxSidebarWidth, as the snap logic needs. They run on
    // every recomposition and throw IllegalArgumentException when broken. With the defaults the
    // order is 0 < 28 < 56 < 88 < 120 < 240 dp.
    require(minSidebarWidth < maxSidebarWidth) {
        "minSidebarWidth ($minSidebarWidth) must be less than maxSidebarWidth ($maxSidebarWidth)"
    }

    require(compactSidebarWidth < minSidebarWidth) {
        "compactSidebarWidth ($compactSidebarWidth) must be less than minSidebarWidth ($minSidebarWidth)"
    }

    require(compactSidebarWidth < compactBreakpoint) {
        "compactSidebarWidth ($compactSidebarWidth) must be less than compactBreakpoint ($compactBreakpoint)"
    }

    require(compactBreakpoint < minSidebarWidth) {
        "compactBreakpoint ($compactBreakpoint) must be less than minSidebarWidth ($minSidebarWidth)"
    }

    require(hiddenBreakpoint < compactSidebarWidth) {
        "hiddenBreakpoint ($hiddenBreakpoint) must be less than compactSidebarWidth ($compactSidebarWidth)"
    }

    require(hiddenSidebarWidth < hiddenBreakpoint) {
        "hiddenSidebarWidth ($hiddenSidebarWidth) must be less than hiddenBreakpoint ($hiddenBreakpoint)"
    }

    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // Hover state drives both the resize cursor and the divider colors.
    val dragHandleHovered = remember { mutableStateOf(false) }
    val dragHandlePressed = remember { mutableStateOf(false) }
    // While true, the LaunchedEffect below does not snap the width back to the caller's value, so
    // a running drag is not overridden.
    val dragHandleDragged = remember { mutableStateOf(false) }
    // Set whenever a snap lands on the compact width, and cleared by every other snap and at drag
    // start and end. While set, leaving compact in either direction needs
    // CompactBreakpointStickyExtra more pointer travel.
    val justSnappedToCompactWidth = remember { mutableStateOf(false) }
    // Holds the pending debounced report, so a newer report can cancel it.
    val reportJob = remember { mutableStateOf<Job?>(null) }
    // Holds the last value sent to the caller, so a debounced report of the same width is skipped.
    val lastReportedSidebarWidth = remember { mutableStateOf(initialSidebarWidth) }

    // Local helpers that capture the current density. Every threshold below is compared in pixels.
    fun Dp.px() = with(density) { this@px.toPx() }
    fun Float.dp() = with(density) { this@dp.toDp() }

    val toleranceDpPx = Dp(1f).px()
    val minSidebarWidthPx = minSidebarWidth.px()
    val maxSidebarWidthPx = maxSidebarWidth.px()
    val compactSidebarWidthPx = compactSidebarWidth.px()
    val compactBreakpointPx = compactBreakpoint.px()
    val hiddenSidebarWidthPx = hiddenSidebarWidth.px()
    val hiddenBreakpointPx = hiddenBreakpoint.px()
    // Clamped to the hidden-to-max range. For example, 300dp becomes 240dp with the defaults, and
    // a negative value becomes 0.
    val initialSidebarWidthPx = initialSidebarWidth.px().coerceIn(hiddenSidebarWidthPx, maxSidebarWidthPx)
    // Created only once, so a later initialSidebarWidth reaches it through the LaunchedEffect's
    // snapTo, not through a new Animatable.
    val sidebarWidthAnimatable = remember { Animatable(initialSidebarWidthPx) }

    // Snaps a pixel width to one of the known widths when it lies within the tolerance.
    fun Float.toNormalizedReportWidth(): Dp {
        fun Float.closeTo(target: Dp) = abs(this - target.px()) <= toleranceDpPx
        // The first match wins, in order from hidden to max. At density 1, 119.4px reports as
        // 120dp, while 118.5px is within no tolerance and reports as 118.5dp.
        return when {
            closeTo(hiddenSidebarWidth) -> hiddenSidebarWidth
            closeTo(compactSidebarWidth) -> compactSidebarWidth
            closeTo(minSidebarWidth) -> minSidebarWidth
            closeTo(maxSidebarWidth) -> maxSidebarWidth
            else -> dp()
        }
    }

    // Debounces reports by cancelling the pending job and launching a new one. Of a burst of snaps
    // within 50 ms, only the last one reaches the caller, and only if it differs from
    // lastReportedSidebarWidth.
    fun scheduleReport(width: Dp) {
        reportJob.value?.cancel()
        reportJob.value = scope.launch {
            delay(50.milliseconds)
            val newWidth = width
            if (lastReportedSidebarWidth.value != newWidth) {
                lastReportedSidebarWidth.value = newWidth
                onDragHandleDrag(newWidth)
            }
        }
    }

    // The resize cursor overrides descendants while hovered or dragged, so it stays visible when
    // the pointer leaves the handle mid-drag and crosses the sidebar or main content.
    Box(
        modifier = Modifier
            .then(
                if (dragHandleHovered.value || dragHandleDragged.value) {
                    Modifier.pointerHoverIcon(DividerPointerIcon, overrideDescendants = true)
                } else {
                    Modifier
                },
            )
            .then(modifier),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed on the pixel value, so a new caller width or a density change snaps the sidebar
        // without animation, unless a drag is in progress.
        LaunchedEffect(initialSidebarWidthPx) {
            if (!dragHandleDragged.value) {
                sidebarWidthAnimatable.snapTo(initialSidebarWidthPx)
            }
        }

        // Last pointer position in handle coordinates. It starts unspecified and feeds the
        // divider's gradient center.
        val pointerOffset = remember { mutableStateOf(Offset.Unspecified) }
        // Reading the Animatable's value here recomposes the layout on every animation frame.
        val sidebarWidth = sidebarWidthAnimatable.value.dp()

        // The handle is not a separate column. It sits at the top-left of the main area, on top of
        // its content, so it overlaps the main content by dragHandleWidth.
        Row(Modifier.fillMaxSize()) {
            Box(
                Modifier
                    .width(sidebarWidth)
                    .fillMaxHeight(),
            ) {
                sidebarContent()
            }
            Box(Modifier.fillMaxSize()) {
                // zIndex 1 draws the handle and takes its input above mainContent, which is
                // emitted later in the same Box.
                Box(
                    modifier = dragHandleModifier
                        .zIndex(1.0f)
                        .width(dragHandleWidth)
                        .fillMaxHeight()
                        .onPointerEvent(PointerEventType.Enter) { dragHandleHovered.value = true }
                        .onPointerEvent(PointerEventType.Exit) { dragHandleHovered.value = false }
                        .onPointerEvent(PointerEventType.Press) { dragHandlePressed.value = true }
                        .onPointerEvent(PointerEventType.Release) { dragHandlePressed.value = false }
                        .onPointerEvent(PointerEventType.Move) { pointerEvent ->
                            val change = pointerEvent.changes.firstOrNull() ?: return@onPointerEvent
                            // Consumes hover moves so that handlers which check consumption ignore
                            // them, and records the position for the divider gradient.
                            change.consume()
                            pointerOffset.value = change.position
                        }
                        .pointerInput(Unit) {
                            // Double taps use their own pointerInput, apart from the drag detector
                            // below.
                            detectTapGestures(
                                onDoubleTap = {
                                    onDragHandleDoubleClick()
                                },
                            )
                        }
                        .pointerInput(
                            dragHandleWidth,
                            compactSidebarWidth,
                            compactBreakpoint,
                            hiddenBreakpoint,
                            minSidebarWidth,
                            maxSidebarWidth,
                        ) {
                            // The detector restarts whenever one of the keyed sizes changes. Drag
                            // start cancels any queued snap report. On end or cancel, the report
                            // uses targetValue rather than value, so a snap animation still
                            // running reports the width it will land on. That report goes straight
                            // to the caller and updates lastReportedSidebarWidth. A debounced job
                            // still pending for the same width is then skipped by its equality
                            // check.
                            detectHorizontalDragGestures(
                                onDragStart = {
                                    dragHandleDragged.value = true
                                    reportJob.value?.cancel()
                                    justSnappedToCompactWidth.value = false
                                },
                                onDragEnd = {
                                    dragHandleDragged.value = false
                                    val finalWidth = sidebarWidthAnimatable.targetValue.toNormalizedReportWidth()
                                    lastReportedSidebarWidth.value = finalWidth
                                    onDragHandleDrag(finalWidth)
                                    justSnappedToCompactWidth.value = false
                                },
                                onDragCancel = {
                                    dragHandleDragged.value = false
                                    val finalWidth = sidebarWidthAnimatable.targetValue.toNormalizedReportWidth()
                                    lastReportedSidebarWidth.value = finalWidth
                                    onDragHandleDrag(finalWidth)
                                    justSnappedToCompactWidth.value = false
                                },
                                onHorizontalDrag = { change, dragAmount ->
                                    change.consume()
                                    pointerOffset.value = change.position
                                    val current = sidebarWidthAnimatable.value
                                    val half = dragHandleWidth.px() / 2.0f
                                    val pointerReported = (current + change.position.x).coerceAtLeast(0.0f)

                                    val dragHandleIsExpanding = dragAmount > 0.0f
                                    val dragHandleIsCollapsing = dragAmount < 0.0f

                                    val hidden = current <= hiddenSidebarWidthPx
                                    val compact =
                                        current > hiddenSidebarWidthPx && current <= compactSidebarWidthPx
                                    val full = current > compactSidebarWidthPx

                                    val breakpointHysteresis = BreakpointHysteresis.px()
                                    val compactDownThreshold = compactBreakpointPx - breakpointHysteresis
                                    val compactUpThreshold = compactBreakpointPx + breakpointHysteresis
                                    val hiddenDownThreshold = hiddenBreakpointPx - breakpointHysteresis
                                    val hiddenUpThreshold = hiddenBreakpointPx + breakpointHysteresis
                                    // Right after snapping to compact, leaving compact mode needs extra travel.
                                    val compactStickyExtra = CompactBreakpointStickyExtra.px()

                                    when {
                                        // pointerReported is the sidebar width plus the pointer's
                                        // x in the handle, which is the pointer's distance from
                                        // the sidebar's left edge. Exactly one of hidden, compact
                                        // or full is true for the current, possibly mid-animation,
                                        // width. The first matching branch wins. With the defaults
                                        // at density 1, a leftward drag from 120px leaves the
                                        // width clamped at min until pointerReported reaches 88 −
                                        // 8 = 80. It then snaps to 56.
                                        dragHandleIsCollapsing && full &&
                                            pointerReported <= compactDownThreshold -> {
                                            // Each animateTo cancels the running animation on this
                                            // Animatable. Because current is the in-flight value,
                                            // move events that arrive before it drops to 56dp
                                            // still count as full and launch the same snap again.
                                            scope.launch {
                                                sidebarWidthAnimatable.animateTo(
                                                    compactSidebarWidthPx,
                                                    sidebarAnimationSpec(),
                                                )
                                            }
                                            // Reports the snap target, not the intermediate
                                            // animated widths.
                                            scheduleReport(compactSidebarWidth)
                                            justSnappedToCompactWidth.value = true
                                        }

                                        // The && pairs bind tighter than ||. With the defaults the
                                        // threshold is 28 − 8 = 20px. Right after a snap to
                                        // compact it is 20 − 10 = 10px.
                                        dragHandleIsCollapsing && compact &&
                                            (
                                                !justSnappedToCompactWidth.value &&
                                                    pointerReported <= hiddenDownThreshold ||
                                                    justSnappedToCompactWidth.value &&
                                                    pointerReported <= hiddenDownThreshold - compactStickyExtra
                                                ) -> {
                                            scope.launch {
                                                sidebarWidthAnimatable.animateTo(
                                                    hiddenSidebarWidthPx,
                                                    sidebarAnimationSpec(),
                                                )
                                            }
                                            scheduleReport(hiddenSidebarWidth)
                                            // The sidebar is now hidden, so the extra travel for
                                            // leaving compact no longer applies.
                                            justSnappedToCompactWidth.value = false
                                        }

                                        // With the defaults, a hidden sidebar reopens to compact
                                        // once the pointer passes 28 + 8 = 36px. No extra travel
                                        // applies on this side.
                                        dragHandleIsExpanding && hidden &&
                                            pointerReported >= hiddenUpThreshold -> {
                                            scope.launch {
                                                sidebarWidthAnimatable.animateTo(
                                                    compactSidebarWidthPx,
                                                    sidebarAnimationSpec(),
                                                )
                                            }
                                            scheduleReport(compactSidebarWidth)
                                            justSnappedToCompactWidth.value = true
                                        }

                                        // With the defaults the threshold is 88 + 8 = 96px, or
                                        // 106px right after a snap to compact. The sidebar then
                                        // jumps to the minimum width, not to the pointer.
                                        dragHandleIsExpanding && compact &&
                                            (
                                                !justSnappedToCompactWidth.value &&
                                                    pointerReported >= compactUpThreshold ||
                                                    justSnappedToCompactWidth.value &&
                                                    pointerReported >= compactUpThreshold + compactStickyExtra
                                                ) -> {
                                            scope.launch {
                                                sidebarWidthAnimatable.animateTo(
                                                    minSidebarWidthPx,
                                                    sidebarAnimationSpec(),
                                                )
                                            }
                                            scheduleReport(minSidebarWidth)
                                            justSnappedToCompactWidth.value = false
                                        }

                                        // Free resizing is reached only in full mode when no snap
                                        // fired. In compact or hidden mode, no branch matches
                                        // below the thresholds, so the width does not move.
                                        full -> {
                                            // At a bound, drags that push further outward are
                                            // ignored.
                                            if (current <= minSidebarWidthPx && dragAmount < 0.0f) return@detectHorizontalDragGestures
                                            if (current >= maxSidebarWidthPx && dragAmount > 0.0f) return@detectHorizontalDragGestures
                                            // After overshooting past max, shrinking waits until
                                            // the pointer is back at or left of the handle's
                                            // center. For an 8dp handle at density 1, that is x ≤
                                            // 4px. This keeps the handle under the pointer.
                                            if (current >= maxSidebarWidthPx && dragAmount < 0.0f) {
                                                if (change.position.x > half) return@detectHorizontalDragGestures
                                            }
                                            // The mirror case at min: growth waits until the
                                            // pointer is back at or right of the handle's center.
                                            // After a leftward overshoot, x may be negative.
                                            if (current <= minSidebarWidthPx && dragAmount > 0.0f) {
                                                if (change.position.x < half) return@detectHorizontalDragGestures
                                            }

                                            // For example, current 200px plus a drag of 50px
                                            // clamps to 240px with the defaults.
                                            val newWidth =
                                                (current + dragAmount).coerceIn(minSidebarWidthPx, maxSidebarWidthPx)
                                            if (newWidth != current) {
                                                scope.launch {
                                                    // The tween restarts on every move event, and each
                                                    // one cancels the previous animation. The width
                                                    // therefore trails the pointer slightly instead of
                                                    // jumping.
                                                    sidebarWidthAnimatable.animateTo(newWidth, sidebarAnimationSpec())
                                                }
                                            }
                                        }
                                    }
                                },
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Drawing only, centered in the handle. It takes no input of its own.
                    PaneDivider(
                        width = dividerWidth,
                        pointerPosition = pointerOffset.value,
                        hovered = dragHandleHovered.value,
                        pressed = dragHandlePressed.value,
                        dragged = dragHandleDragged.value,
                    )
                }
                mainContent()
            }
        }
        // Debug overlay drawn from the outer Box's left edge. Blue lines mark widths and red lines
        // mark breakpoints.
        if (displayBreakpoints) {
            Width(hiddenSidebarWidth)
            Breakpoint(hiddenBreakpoint)
            Width(compactSidebarWidth)
            Breakpoint(compactBreakpoint)
            Width(minSidebarWidth)
            Width(maxSidebarWidth)
        }
    }
}

/**
 * Draws the divider as a vertical gradient. It is the side color at both ends and the center color
 * at the pointer's height. Colors change with no interpolation, and the first hover is held back
 * by 200 ms.
 */
@Composable
private fun PaneDivider(
    width: Dp,
    pointerPosition: Offset,
    hovered: Boolean,
    pressed: Boolean,
    dragged: Boolean,
) {
    val density = LocalDensity.current

    val hoveredTargetState = remember { MutableTransitionState(hovered) }
    hoveredTargetState.targetState = hovered
    // The transition's currentState trails targetState, which tells the moment hover begins apart
    // from a hover already shown.
    val hoveredTransition = rememberTransition(hoveredTargetState, "HoveredTransition")

    // Both the hovered and the dragged side colors have zero alpha, so the ends stay see-through
    // in every state.
    val targetSideColor = when {
        pressed || dragged -> DividerDraggedSideColor.current
        hovered -> DividerHoveredSideColor.current
        else -> Color.Transparent
    }

    val targetCenterColor = when {
        pressed || dragged -> DividerDraggedCenterColor.current
        hovered -> DividerHoveredCenterColor.current
        else -> Color.Transparent
    }

    // The 200 ms delay applies only while hover has just been targeted and not yet reached, and no
    // drag is running. Leaving hover and pressing apply with no delay.
    val transitionHoverDelay = if (dragged) {
        0
    } else if (!hoveredTransition.currentState && hoveredTransition.targetState) {
        200
    } else {
        0
    }
    // snap jumps to the new color after the delay, with no fade between colors.
    val animatedSideColor = animateColorAsState(targetSideColor, snap(delayMillis = transitionHoverDelay)).value
    val animatedCenterColor = animateColorAsState(targetCenterColor, snap(delayMillis = transitionHoverDelay)).value

    // Stays NaN until the first layout pass. Until then the gradient center stays at the middle.
    val height = remember { mutableStateOf(Float.NaN) }
    val minCenterPoint = if (height.value.isNaN()) {
        0.0f
    } else {
        // This keeps the gradient center at least 32dp from the top and bottom edges, or at the
        // middle when the divider is shorter than 64dp. With a 400px
        // height at density 1, the range is 0.08 to 0.92.
        (with(density) { 32.dp.toPx() } / height.value.toFloat()).coerceAtMost(0.5f)
    }
    // Mirrors the minimum, keeping the same 32dp margin from the bottom edge.
    val maxCenterPoint = 1.0f - minCenterPoint

    val centerPoint = if (height.value.isNaN()) {
        0.5f
    } else {
        // Assumes the handle and the divider share a height, since both fill the same height. For
        // example, a pointer at y = 100 on a 400px divider gives 0.25.
        val posY = pointerPosition.y / height.value
        // An unspecified offset has NaN coordinates. NaN and infinite ratios fail this check and
        // fall back to the middle.
        val safePosY = if (abs(posY) <= Float.MAX_VALUE) posY else 0.5f
        safePosY.coerceIn(minCenterPoint, maxCenterPoint)
    }
    Box(
        modifier = Modifier
            .width(width)
            .fillMaxHeight()
            .background(
                brush = Brush.verticalGradient(
                    *arrayOf(
                        0.0f to animatedSideColor,
                        centerPoint to animatedCenterColor,
                        1.0f to animatedSideColor,
                    ),
                ),
            )
            .onGloballyPositioned { height.value = it.size.height.toFloat() },
    )
}

/**
 * A 1dp vertical debug line, shifted left by half its width so it is centered on x.
 */
@Composable
private fun Width(x: Dp, color: Color = Color.Blue) {
    val width = 1.dp
    val half = width / 2f
    Box(
        Modifier
            .offset(x = x - half)
            .background(color)
            .fillMaxHeight()
            .width(width),
    )
}

@Composable
private fun Breakpoint(x: Dp) {
    Width(x, Color.Red)
}

/**
 * The shared 150 ms ease-out tween used for every sidebar animation. It is generic so it fits the
 * Float Animatable.
 */
fun <T> sidebarAnimationSpec(): DurationBasedAnimationSpec<T> = tween(
    durationMillis = 150,
    easing = EaseOut,
)

val DefaultSidebarWidth = 200.dp

/**
 * The defaults meet the order that the require checks enforce.
 */
val MinSidebarWidth = 120.dp
val MaxSidebarWidth = 240.dp
val CompactSidebarWidth = 56.dp
private val CompactBreakpoint = 88.dp

private val HiddenBreakpoint = 28.dp
val HiddenSidebarWidth = 0.dp

private val DividerWidth = 2.dp

private val DragHandleWidth = 8.dp

/**
 * The same margin applies on both sides of the compact breakpoint and of the hidden breakpoint.
 */
val BreakpointHysteresis = 8.dp
val CompactBreakpointStickyExtra = 10.dp

/**
 * An AWT east-resize cursor shown over the handle and kept during drags.
 */
private val DividerPointerIcon = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR))

/**
 * Zero alpha in both light and dark themes. The gradient fades to nothing at the divider's ends.
 */
private val DividerHoveredSideColor =
    ThemeColor(
        light = CrystalPalette.Grays.black100.copy(alpha = 0.0f),
        dark = CrystalPalette.Grays.white100.copy(alpha = 0.0f),
    )
private val DividerDraggedSideColor = DividerHoveredSideColor

private val DividerHoveredCenterColor =
    ThemeColor(
        light = CrystalPalette.Grays.black20,
        dark = CrystalPalette.Grays.white20,
    )
/**
 * Dragging and pressing change only the center color. The side color is shared with hover.
 */
private val DividerDraggedCenterColor =
    ThemeColor(
        light = CrystalPalette.Grays.black40,
        dark = CrystalPalette.Grays.white40,
    )
