/*
 * Renders a 300 dp tall bordered box holding twelve "?" anchors that each open a callout when
 * hovered, three per callout side, covering the Start, Center and End arrow positions. A local
 * composable builds each anchor with its own open flag: hovering sets it, and the callout's
 * dismiss request or its button clears it. Anchors for one side share one alignment in the box and
 * are spread apart only by fixed dp offsets.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.ArrowAlignment
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.CalloutAlignment
import org.jetbrains.crystal.Callout
import org.jetbrains.crystal.decorations.hoverable

/**
 * The RowScope receiver lets this lambda be placed as row content; all positioning happens inside
 * the nested Box.
 */
internal val KitchenSink47Lambda: @Composable RowScope.() -> Unit = {
    @Composable
    fun BoxScope.CalloutContainer(alignment: CalloutAlignment, arrowAlignment: ArrowAlignment = ArrowAlignment.Center, offset: DpOffset = DpOffset.Zero) {
        // Remember is tied to call position, so each of the twelve calls keeps its own flag and
        // several callouts can be open at once; opening one never closes another.
        var calloutState by remember { mutableStateOf(false) }
        // The anchor sits on the side opposite to where the callout opens, so the callout has room inside the box
        val xAlignment = when (alignment) {
            // For example, Start places the anchor at CenterEnd, leaving the box width to its left
            // for a callout that opens toward the start.
            CalloutAlignment.Start -> Alignment.CenterEnd
            CalloutAlignment.Top -> Alignment.BottomCenter
            CalloutAlignment.End -> Alignment.CenterStart
            CalloutAlignment.Bottom -> Alignment.TopCenter
        }
        // Padding applies first, then the offset shifts the padded anchor, then align places it in
        // the parent box; e.g. Top with DpOffset(-90.dp, 0.dp) ends 90 dp left of bottom center.
        val calloutContainerModifier = Modifier.padding(8.dp).offset(offset.x, offset.y).align(xAlignment)
        // Only entering sets the flag; nothing here clears it on exit, so the callout stays until
        // dismissed.
        Box(modifier = calloutContainerModifier.pointerHoverIcon(PointerIcon.Crosshair).hoverable(onEnter = {
            calloutState = true
        })) {
            Text("?")
            // The callout exists in composition only while the flag is true.
            if (calloutState) {
                // Dismissal and the "Got it" button clear the same flag.
                Callout(onDismissRequest = {
                    calloutState = false
                }, alignment = alignment, arrowAlignment = arrowAlignment, title = { Text("Title") }, content = {
                    Button(text = "Got it", onClick = { calloutState = false }, enabled = true)
                }, footer = { Text("Footer") })
            }
        }
    }
    Box(modifier = Modifier.fillMaxWidth().height(300.dp).border(1.dp, Color.Black), contentAlignment = Alignment.Companion.TopStart, content = {
        CalloutContainer(alignment = CalloutAlignment.Top, arrowAlignment = ArrowAlignment.Start, offset = DpOffset(-90.dp, 0.dp))
        CalloutContainer(alignment = CalloutAlignment.Top)
        CalloutContainer(alignment = CalloutAlignment.Top, arrowAlignment = ArrowAlignment.End, offset = DpOffset(90.dp, 0.dp))
        CalloutContainer(alignment = CalloutAlignment.Bottom, arrowAlignment = ArrowAlignment.Start, offset = DpOffset(-90.dp, 0.dp))
        CalloutContainer(alignment = CalloutAlignment.Bottom)
        CalloutContainer(alignment = CalloutAlignment.Bottom, arrowAlignment = ArrowAlignment.End, offset = DpOffset(90.dp, 0.dp))
        CalloutContainer(alignment = CalloutAlignment.Start, arrowAlignment = ArrowAlignment.Start, offset = DpOffset(0.dp, -80.dp))
        CalloutContainer(alignment = CalloutAlignment.Start)
        CalloutContainer(alignment = CalloutAlignment.Start, arrowAlignment = ArrowAlignment.End, offset = DpOffset(0.dp, 80.dp))
        CalloutContainer(alignment = CalloutAlignment.End, arrowAlignment = ArrowAlignment.Start, offset = DpOffset(0.dp, -80.dp))
        CalloutContainer(alignment = CalloutAlignment.End)
        CalloutContainer(alignment = CalloutAlignment.End, arrowAlignment = ArrowAlignment.End, offset = DpOffset(0.dp, 80.dp))
    })
}
