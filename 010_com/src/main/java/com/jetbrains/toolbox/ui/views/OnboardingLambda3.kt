package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit

/**
 * Two bars stacked in the column, each 0.5.unit tall with 1.dp rounded corners. The first is
 * 4.unit wide in the primary color. The second is 7.5.unit wide in the secondary text
 * color.
 */
internal val onboardingLambda3: @Composable ColumnScope.() -> Unit =
    {
        Box(
            modifier = Modifier
                .background(
                    color = MaterialTheme.colors.primary,
                    shape = RoundedCornerShape(1.dp),
                )
                .size(
                    width = 4.unit,
                    height = 0.5.unit,
                ),
        )
        Box(
            modifier = Modifier
                .background(
                    color = ThemeItemSecondaryTextColor.current,
                    shape = RoundedCornerShape(1.dp),
                )
                .size(
                    width = 7.5.unit,
                    height = 0.5.unit,
                ),
        )
    }
