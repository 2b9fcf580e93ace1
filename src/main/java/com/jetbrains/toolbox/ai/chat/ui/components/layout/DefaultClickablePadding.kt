package com.jetbrains.toolbox.ai.chat.ui.components.layout

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalLayoutDirection
import org.jetbrains.crystal.DefaultSelectAnchorPadding as defaultSelectAnchorPadding
import org.jetbrains.crystal.geometry.unit

/**
 * Default padding for clickable items: the select anchor's horizontal padding
 * for the current layout direction, with half a unit above and below.
 */
@get:Composable
public val DefaultClickablePadding: PaddingValues
    get() {
        // Read inside the getter so start and end follow the caller's layout direction; in
        // right-to-left layouts the anchor's start padding lands on the right.
        val direction = LocalLayoutDirection.current
        return PaddingValues(
            start = defaultSelectAnchorPadding.calculateStartPadding(direction),
            top = 0.5.unit,
            end = defaultSelectAnchorPadding.calculateEndPadding(direction),
            bottom = 0.5.unit
        )
    }
