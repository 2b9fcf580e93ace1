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
import org.jetbrains.crystal.geometry.getUnit

/**
 * Two bars stacked in the column, each getUnit(0.5) tall with 1.dp rounded corners. The first is
 * getUnit(4) wide in the primary color. The second is getUnit(7.5) wide in the secondary text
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
                    width = getUnit(4),
                    height = getUnit(0.5),
                ),
        )
        Box(
            modifier = Modifier
                .background(
                    color = ThemeItemSecondaryTextColor.current,
                    shape = RoundedCornerShape(1.dp),
                )
                .size(
                    width = getUnit(7.5),
                    height = getUnit(0.5),
                ),
        )
    }
