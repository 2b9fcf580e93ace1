/*
 * Draws the decorative background of a subscription item during a subcompose measure pass, and
 * turns the hover state into an animated shift or rotation. invoke picks target values based on
 * the animation kind and feeds them to Compose animation states. It then hands the image and
 * modifiers to SubscriptionBackground. Sizes and offsets arrive as pixel values and are converted
 * to dp using the density of the supplied SubcomposeMeasureScope.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.snap
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.SubcomposeMeasureScope

import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground

/**
 * contentWidth and backgroundHeight are pixel counts. The hover and alpha states are read inside
 * invoke, so a change in either one recomposes the background.
 */
class AvailableSubscriptionBackgroundPlaceables(
    private val animation: SubscriptionItemAnimation,
    private val background: SubscriptionItemBackground,
    private val thisSubcomposeLayout: SubcomposeMeasureScope,
    private val contentWidth: Int,
    private val backgroundHeight: Int,
    private val isHovered: State<Boolean>,
    private val alphaState: State<Float>
) {
    @Composable
    operator fun invoke() {
        // Animates towards the "to" values while hovered and snaps back otherwise
        val animatableOffset: Offset = when (animation) {
            is SubscriptionItemAnimation.Shift -> Offset(
                x = if (isHovered.value) animation.offsetX.to.toFloat() else animation.offsetX.from.toFloat(),
                y = if (isHovered.value) animation.offsetY.to.toFloat() else animation.offsetY.from.toFloat()
            )
            else -> Offset.Zero
        }
        // Example: a Shift whose offsetX runs from 0 to 20 animates x from 0 to 20 with
        // subscriptionAnimation while hovered, and snaps straight back to 0 when the hover ends.
        // Any other animation kind keeps the offset at zero.
        val offset: State<Offset> =
            animateOffsetAsState(animatableOffset, if (isHovered.value) subscriptionAnimation() else snap())


        // Same pattern for rotation: only a Rotate kind yields a nonzero angle, and every other
        // kind stays at 0 degrees.
        val animatAbleRotation: Float = when (animation) {
            is SubscriptionItemAnimation.Rotate -> if (isHovered.value) animation.angle.to.toFloat() else animation.angle.from.toFloat()
            else -> 0f
        }

        val rotation: State<Float> =
            animateFloatAsState(animatAbleRotation, if (isHovered.value) subscriptionAnimation() else snap())

        // The image is passed only while hovered. When not hovered, or when the resource is null,
        // SubscriptionBackground receives null.
        val image =
            if (isHovered.value) background.resource?.image else null
        // The outer box matches the content width and the background height. The unbounded
        // wrapContentSize lets the background overflow that box while staying aligned to its end
        // edge.
        SubscriptionBackground(
            image = image,
            modifier = Modifier.size(
                width = with(thisSubcomposeLayout) { contentWidth.toDp() },
                height = with(thisSubcomposeLayout) { backgroundHeight.toDp() }
            ).wrapContentSize(Alignment.CenterEnd, unbounded = true),
            rootModifier = Modifier.alpha(alphaState.value)
                .rotate(rotation.value)
                .offset(
                    with(thisSubcomposeLayout) { offset.value.x.toDp() },
                    with(thisSubcomposeLayout) { offset.value.y.toDp() }
                )
                .height(with(thisSubcomposeLayout) { backgroundHeight.toDp() })
        )
    }
}
