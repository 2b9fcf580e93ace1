/*
 * Animates PaddingValues by turning each value into a four-component vector of raw dp floats
 * (left, top, right, bottom), so Compose's generic animateValueAsState can interpolate all four
 * sides at once with one animation spec. It then rebuilds PaddingValues from the animated vector,
 * and the finished listener receives the rebuilt value.
 */
package org.jetbrains.crystal.animations

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
fun animatePaddingAsState(
    targetValue: PaddingValues,
    animationSpec: AnimationSpec<PaddingValues> = spring(),
    label: String = "PaddingAnimation",
    finishedListener: ((PaddingValues) -> Unit)? = null
): State<PaddingValues> {
    return animateValueAsState(
        targetValue,
        PaddingValuesVectorConverter,
        animationSpec,
        label = label,
        finishedListener = finishedListener
    )
}

/**
 * Left and right are read under a fixed LTR direction, where left is the start side, and are
 * written back as start and end. For example, start 8.dp and end 16.dp become the vector (8, top,
 * 16, bottom) and come back as start 8.dp and end 16.dp.
 */
private val PaddingValuesVectorConverter = TwoWayConverter<PaddingValues, AnimationVector4D>(
    convertToVector = { paddingValues ->
        AnimationVector4D(
            v1 = paddingValues.calculateLeftPadding(LayoutDirection.Ltr).value,
            v2 = paddingValues.calculateTopPadding().value,
            v3 = paddingValues.calculateRightPadding(LayoutDirection.Ltr).value,
            v4 = paddingValues.calculateBottomPadding().value
        )
    },
    convertFromVector = { anim ->
        PaddingValues(
            start = anim.v1.dp,
            top = anim.v2.dp,
            end = anim.v3.dp,
            bottom = anim.v4.dp,
        )
    }
)
