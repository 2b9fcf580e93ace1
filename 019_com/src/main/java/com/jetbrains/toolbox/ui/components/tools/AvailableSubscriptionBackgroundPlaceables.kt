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
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.SubcomposeMeasureScope
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemAnimation
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionItemBackground

/**
 * A helper class that renders the background of an available subscription item,
 * handling hover effects, animations, and layout placements.
 *
 * @property animation The animation configuration for the subscription item.
 * @property background The background configuration for the subscription item.
 * @property subcomposeLayout The [SubcomposeMeasureScope] used to convert pixel sizes to dp.
 * @property contentWidth The width (in pixels) of the background content.
 * @property backgroundHeight The height (in pixels) of the background content.
 * @property isHoveredState The state indicating whether the subscription item is hovered.
 * @property alphaState The state representing the alpha value of the background.
 */
internal class AvailableSubscriptionBackgroundPlaceables(
    private val animation: SubscriptionItemAnimation,
    private val background: SubscriptionItemBackground,
    private val subcomposeLayout: SubcomposeMeasureScope,
    private val contentWidth: Int,
    private val backgroundHeight: Int,
    private val isHoveredState: State<Boolean>,
    private val alphaState: State<Float>
) {
    /**
     * Composable function invoked to render the subscription background.
     *
     * Uses animated state to determine offset and rotation, and picks the image based on the hovered state.
     * It renders the [SubscriptionBackground] with appropriate modifiers.
     */
    @Composable
    operator fun invoke() {
        // Determine target offset for an "offset" animation effect.
        val targetOffset = if (animation is SubscriptionItemAnimation.Shift) {
            // Offsets come from the Shift animation's from/to values in pixels, converted to dp
            // further down, and both axes switch together on hover. For example, offsetX 0..24
            // moves the image from x = 0 to x = 24 px while hovered.
            Offset(
                x = if (isHoveredState.value) {
                    animation.offsetX.to.toFloat()
                } else {
                    // When not hovered the target is the from value, and because snap() is used
                    // then, the image jumps back without easing as soon as hover ends.
                    animation.offsetX.from.toFloat()
                },
                y = if (isHoveredState.value) {
                    animation.offsetY.to.toFloat()
                } else {
                    animation.offsetY.from.toFloat()
                }
            )
        } else Offset.Zero
        // Animate offset only when hovered; otherwise snap immediately.
        val animatedOffset by animateOffsetAsState(
            targetValue = targetOffset,
            animationSpec = if (isHoveredState.value) subscriptionAnimation() else snap()
        )

        // Determine target rotation for a "rotate" animation effect.
        val targetRotation = if (animation is SubscriptionItemAnimation.Rotate) {
            // The angle is in degrees, as Modifier.rotate expects. For example, angle 0..15 tilts
            // the image to 15 degrees on hover and snaps back to 0 when hover ends.
            if (isHoveredState.value) {
                animation.angle.to.toFloat()
            } else {
                // Only Rotate changes the rotation and only Shift changes the offset; any other
                // animation keeps 0f and Offset.Zero.
                animation.angle.from.toFloat()
            }
        } else 0f
        // Animate rotation only when hovered; otherwise snap immediately.
        val animatedRotation by animateFloatAsState(
            targetValue = targetRotation,
            animationSpec = if (isHoveredState.value) subscriptionAnimation() else snap()
        )

        // Obtain the image for the background if available and hovered.
        val image: Image? = if (isHoveredState.value) {
            // The image is looked up only while hovered, and a null resource also yields null. A
            // background without a resource therefore never gets an image.
            background.resource?.image
        } else {
            null
        }
        // Create a modifier that sets the box size based on contentWidth and backgroundHeight.
        val backgroundModifier = with(subcomposeLayout) { Modifier.size(contentWidth.toDp(), backgroundHeight.toDp()) }
            .wrapContentSize(align = Alignment.CenterEnd, unbounded = true)

        // Create another modifier that applies current alpha, rotation, offset, and fixed height.
        val infiniteContainerModifier = Modifier
            .alpha(alphaState.value)
            .rotate(animatedRotation)
            .offset(x = with(subcomposeLayout) { animatedOffset.x.toDp() },
                y = with(subcomposeLayout) { animatedOffset.y.toDp() })
            .height(with(subcomposeLayout) { backgroundHeight.toDp() })

        // Render the SubscriptionBackground with generated image and modifiers.
        SubscriptionBackground(
            image = image,
            boxModifier = backgroundModifier,
            imageModifier = infiniteContainerModifier
        )
    }
}
