/*
 * Lays out twelve question-mark anchors inside a 300 dp tall, full-width bordered box, three for
 * each CalloutAlignment, and each anchor can show a Callout. Each CalloutContainer keeps its own
 * flag, so the anchors open and close independently. Hovering sets the flag, and the Callout's
 * callbacks clear it.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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

@Composable
fun RowScope.KitchenSinkCalloutBox() {
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(300.dp)
        .border(1.dp, Color.Black)) {
        // Each alignment gets a Start, Center and End arrow variant, with the Start and End
        // anchors shifted 90 dp toward the start or end edge so the three don't overlap.
        CalloutContainer(CalloutAlignment.Top, ArrowAlignment.Start, DpOffset(-90.dp, 0.dp))
        CalloutContainer(CalloutAlignment.Top)
        CalloutContainer(CalloutAlignment.Top, ArrowAlignment.End, DpOffset(90.dp, 0.dp))
        CalloutContainer(CalloutAlignment.Bottom, ArrowAlignment.Start, DpOffset(-90.dp, 0.dp))
        CalloutContainer(CalloutAlignment.Bottom)
        CalloutContainer(CalloutAlignment.Bottom, ArrowAlignment.End, DpOffset(90.dp, 0.dp))
        // Start and End callouts have their anchors at the vertical center of an edge, so here the
        // shift is vertical: 80 dp up for the Start arrow and 80 dp down for the End arrow.
        CalloutContainer(CalloutAlignment.Start, ArrowAlignment.Start, DpOffset(0.dp, (-80).dp))
        CalloutContainer(CalloutAlignment.Start)
        CalloutContainer(CalloutAlignment.Start, ArrowAlignment.End, DpOffset(0.dp, 80.dp))
        CalloutContainer(CalloutAlignment.End, ArrowAlignment.Start, DpOffset(0.dp, (-80).dp))
        CalloutContainer(CalloutAlignment.End)
        CalloutContainer(CalloutAlignment.End, ArrowAlignment.End, DpOffset(0.dp, 80.dp))
    }
}

@Composable
private fun BoxScope.CalloutContainer(
    alignment: CalloutAlignment,
    arrowAlignment: ArrowAlignment = ArrowAlignment.Center,
    offset: DpOffset = DpOffset.Zero
) {
    // The flag is remembered per anchor; false keeps the Callout out of composition.
    val (calloutState, setCalloutState) = remember { mutableStateOf(false) }

    // The anchor sits on the side opposite to where the callout opens
    val containerAlignment = when (alignment) {
        // For example, a Bottom callout gets an anchor pinned to the top center, which leaves it
        // room below.
        CalloutAlignment.Bottom -> Alignment.TopCenter
        CalloutAlignment.End -> Alignment.CenterStart
        CalloutAlignment.Top -> Alignment.BottomCenter
        CalloutAlignment.Start -> Alignment.CenterEnd
    }

    // The 8 dp padding insets the anchor from the border, and the offset moves it away from its
    // aligned edge position.
    Box(
        Modifier
            .padding(8.dp)
            .offset(offset.x, offset.y)
            .align(containerAlignment)
            .pointerHoverIcon(PointerIcon.Crosshair)
            .hoverable({
                // The flag stays true until one of the Callout's callbacks resets it.
                setCalloutState(true)
            }),
    ) {
        Text("?")
        if (calloutState) {
            // Both the first callback and the primary "Got it" button reset the flag.
            Callout(
                { setCalloutState(false) },
                alignment,
                arrowAlignment,
                content = {
                    Text("This is a callout, designed to explain something to the user")
                },
                buttons = {
                    Button("Got it", onClick = { setCalloutState(false) }, primary = true)
                },
            ) {
                Text("Callout")
            }
        }
    }
}
