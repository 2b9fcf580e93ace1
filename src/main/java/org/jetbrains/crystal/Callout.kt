/*
 * Shows a popup beside an anchor with a small triangular arrow, and keeps the drawn arrow and the
 * popup's position in agreement. Callout resolves null alignments to defaults, converts the inset
 * and offset to pixels, and hands them to CalloutPositionProvider. The provider places the popup
 * so that the arrow tip lands on the anchor's middle. Inside the popup, the body is padded by
 * ArrowSize on the anchor-facing side, and CalloutArrow draws the triangle in that strip, aligned
 * to the same corner or centre the provider assumed. ArrowInset must therefore mean the same
 * distance in both places: pixels in the provider, Dp padding in the arrow.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/** Where along the callout's edge its arrow sits: near the start, in the middle, near the end. */
enum class ArrowAlignment { Start, Center, End }

/**
 * Width of the transparent strip the arrow lives in, and half the side of the arrow's square
 * canvas, so the triangle's apex is ArrowSize from the body's edge.
 */
private val ArrowSize = 1.unit
private val ArrowInset = 2.unit

/**
 * A popup beside its anchor (the layout it is called in), on the side [calloutAlignment] names
 * (below by default), with an arrow pointing at the anchor's middle from where [arrowAlignment]
 * puts it; [offset] moves the whole callout. [header], [content] and [footer] stack in it; a click
 * outside calls [onDismissRequest].
 */
@Composable
fun Callout(
    onDismissRequest: () -> Unit,
    calloutAlignment: CalloutAlignment? = CalloutAlignment.Bottom,
    arrowAlignment: ArrowAlignment? = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Unspecified,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Null alignments fall back to the same defaults as the parameters, so a caller can pass a
    // nullable value straight through.
    val side = calloutAlignment ?: CalloutAlignment.Bottom
    val arrow = arrowAlignment ?: ArrowAlignment.Center
    val density = LocalDensity.current
    // Rounded to whole pixels because the position provider works in IntOffset.
    val insetPx = with(density) { ArrowInset.roundToPx() }
    // An unspecified offset means no shift; otherwise each axis is rounded to pixels on its own.
    val offsetPx = if (offset.isSpecified) with(density) { IntOffset(offset.x.roundToPx(), offset.y.roundToPx()) } else IntOffset.Zero
    // Read once here so that the body and the arrow are filled with the same color.
    val background = CrystalPalette.General.popupBackground.current

    Popup(
        popupPositionProvider = CalloutPositionProvider(side, arrow, insetPx, offsetPx),
        onDismissRequest = onDismissRequest,
    ) {
        // The arrow takes a strip of ArrowSize on the side that faces the anchor.
        val bodyPadding = when (side) {
            CalloutAlignment.Bottom -> Modifier.padding(top = ArrowSize)
            CalloutAlignment.Top -> Modifier.padding(bottom = ArrowSize)
            CalloutAlignment.Start -> Modifier.padding(end = ArrowSize)
            CalloutAlignment.End -> Modifier.padding(start = ArrowSize)
        }
        // The Box stacks the arrow over the column: the arrow's 2×ArrowSize canvas sits on the Box
        // edge, half in the padding strip and half over the body, and the triangle fills only the
        // strip half.
        Box {
            // The background comes after bodyPadding, so the arrow strip stays transparent, and
            // before the inner 2-unit padding, so the content sits inside the rounded fill.
            Column(
                bodyPadding
                    .widthIn(max = 40.unit)
                    .background(background, RoundedCornerShape(1.unit))
                    .padding(2.unit)
            ) {
                // The header gets h6 text and a 1-unit gap after it, and the footer a gap before
                // it; with neither, content stands alone with no gaps.
                header?.let { ProvideTextStyle(MaterialTheme.typography.h6) { it() }; CalloutGap() }
                content()
                footer?.let { CalloutGap(); it() }
            }
            CalloutArrow(side, arrow, background)
        }
    }
}

@Composable
private fun CalloutGap() = Box(Modifier.size(1.unit))

@Composable
private fun BoxScope.CalloutArrow(side: CalloutAlignment, arrow: ArrowAlignment, color: Color) {
    // Picks the Box edge that faces the anchor; on the Start and End sides, the Start arrow maps
    // to the top corner and the End arrow to the bottom.
    val alignment = when (side) {
        CalloutAlignment.Bottom -> if (arrow == ArrowAlignment.Center) Alignment.TopCenter else if (arrow == ArrowAlignment.Start) Alignment.TopStart else Alignment.TopEnd
        CalloutAlignment.Top -> if (arrow == ArrowAlignment.Center) Alignment.BottomCenter else if (arrow == ArrowAlignment.Start) Alignment.BottomStart else Alignment.BottomEnd
        CalloutAlignment.Start -> if (arrow == ArrowAlignment.Center) Alignment.CenterEnd else if (arrow == ArrowAlignment.Start) Alignment.TopEnd else Alignment.BottomEnd
        CalloutAlignment.End -> if (arrow == ArrowAlignment.Center) Alignment.CenterStart else if (arrow == ArrowAlignment.Start) Alignment.TopStart else Alignment.BottomStart
    }
    // Off-centre arrows have their tip ArrowInset from the corner, where the position provider puts the anchor's middle.
    val inset = if (arrow == ArrowAlignment.Center) Modifier else when (side) {
        // Padding on both sides only matters on the side the alignment hugs, so the canvas moves
        // ArrowInset − ArrowSize in from the corner.
        CalloutAlignment.Top, CalloutAlignment.Bottom -> Modifier.padding(horizontal = ArrowInset - ArrowSize)
        CalloutAlignment.Start, CalloutAlignment.End -> Modifier.padding(vertical = ArrowInset - ArrowSize)
    }
    // The canvas is square at twice ArrowSize, so its middle, where the apex lies along the edge,
    // is ArrowSize past the padding.
    Canvas(Modifier.align(alignment).then(inset).size(ArrowSize * 2, ArrowSize * 2)) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            when (side) {
                // Each triangle has its base on the canvas's centre line, which lies on the body's
                // edge, and its apex on the edge facing the anchor; for Bottom, the apex is at the
                // top middle.
                CalloutAlignment.Bottom -> { moveTo(0f, h / 2); lineTo(w / 2, 0f); lineTo(w, h / 2) }
                CalloutAlignment.Top -> { moveTo(0f, h / 2); lineTo(w / 2, h); lineTo(w, h / 2) }
                CalloutAlignment.Start -> { moveTo(w / 2, 0f); lineTo(w, h / 2); lineTo(w / 2, h) }
                CalloutAlignment.End -> { moveTo(w / 2, 0f); lineTo(0f, h / 2); lineTo(w / 2, h) }
            }
            close()
        }
        drawPath(path, color)
    }
}

/**
 * Puts the callout on [side] of the anchor, so that its arrow (at [arrowFromCorner] from the start
 * or end corner, or in the middle) points at the anchor's middle.
 */
private class CalloutPositionProvider(
    private val side: CalloutAlignment,
    private val arrow: ArrowAlignment,
    private val arrowFromCorner: Int,
    private val offset: IntOffset,
) : PopupPositionProvider {
    /**
     * Ignores windowSize and layoutDirection; the callout is placed purely from the anchor bounds
     * and the popup's measured size.
     */
    override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize): IntOffset {
        val center = anchorBounds.center
        // Gives the popup's start coordinate along the arrow's axis; with an anchor middle of 100,
        // arrowFromCorner 16 and a length of 200: Start gives 84, Center gives 0, End gives −84,
        // and each puts the tip at 100.
        fun along(anchorMiddle: Int, length: Int) = when (arrow) {
            ArrowAlignment.Start -> anchorMiddle - arrowFromCorner
            ArrowAlignment.Center -> anchorMiddle - length / 2
            ArrowAlignment.End -> anchorMiddle - length + arrowFromCorner
        }
        val position = when (side) {
            // Bottom starts at the anchor's bottom edge; Top ends at the anchor's top by
            // subtracting the popup height, and Start and End do the same horizontally.
            CalloutAlignment.Bottom -> IntOffset(along(center.x, popupContentSize.width), anchorBounds.bottom)
            CalloutAlignment.Top -> IntOffset(along(center.x, popupContentSize.width), anchorBounds.top - popupContentSize.height)
            CalloutAlignment.Start -> IntOffset(anchorBounds.left - popupContentSize.width, along(center.y, popupContentSize.height))
            CalloutAlignment.End -> IntOffset(anchorBounds.right, along(center.y, popupContentSize.height))
        }
        // The user offset is added last, so it moves the arrow off the anchor's middle together
        // with the body.
        return position + offset
    }
}
