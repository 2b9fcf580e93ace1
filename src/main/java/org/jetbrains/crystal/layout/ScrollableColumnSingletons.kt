/*
 * Holds single lambda instances that draw the top and bottom blinkers, sized by a Dp, inside a
 * Box.
 */
package org.jetbrains.crystal.layout

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal val TopMarker: @Composable BoxScope.(Dp)->Unit = { TopBlinker(it) }
internal val BottomMarker: @Composable BoxScope.(Dp)->Unit = { BottomBlinker(it) }
