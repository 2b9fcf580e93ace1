/*
 * Builds the sidebar's show/hide animations and the modifiers for its items. Both visibility
 * wrappers hand FadeInOut a fade combined with an expand or shrink along one axis, and they swap
 * every spec for snap() when animation is off, so visibility then changes at once. The navigation
 * modifier reads the navigator's current screen as Compose state. It paints a rounded highlight
 * behind the item whose screen id matches and navigates to that item's screen on click.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.unit.IntSize
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.views.sidebarAnimationSpec
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.cursor

@Composable
private fun VerticalExpandShrink(
    visible: Boolean,
    animated: Boolean,
    modifier: Modifier = Modifier,
    direction: Alignment.Vertical = Alignment.Bottom,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // Two specs are needed because the fade animates a Float alpha while the expand/shrink
    // animates an IntSize; both come from the same animated flag, so they always switch between
    // sidebarAnimationSpec and snap together.
    val animationSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
    val animationSpec2: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
    // Enter and exit take the same direction, so content grows from and shrinks back toward the
    // same edge, the bottom by default.
    FadeInOut(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec) + expandVertically(animationSpec2, direction),
        exit = fadeOut(animationSpec) + shrinkVertically(animationSpec2, direction),
        content = content
    )
}

@Composable
internal fun HorizontalExpandShrink(
    visible: Boolean,
    animated: Boolean,
    content: @Composable AnimatedVisibilityScope.() -> Unit
) {
    // No modifier or alignment is passed here, so expandHorizontally and shrinkHorizontally use
    // their library default alignment.
    val animationSpec: FiniteAnimationSpec<Float> = if (animated) sidebarAnimationSpec() else snap()
    val animationSpec2: FiniteAnimationSpec<IntSize> = if (animated) sidebarAnimationSpec() else snap()
    FadeInOut(
        visible = visible,
        enter = fadeIn(animationSpec) + expandHorizontally(animationSpec2),
        exit = fadeOut(animationSpec) + shrinkHorizontally(animationSpec2),
        content = content
    )
}

/**
 * Returns the items' click modifier and the background color if the item is selected
 */
private fun Modifier.sidebarItemNavigation(screen: Screen): Modifier = composed {
    // The one indication read here serves two uses: it supplies the selected item's highlight and
    // the click feedback below.
    val localIndication = LocalIndication.current
    val local2 = LocalNavigator.current
    // collectAsState makes this modifier recompose whenever the navigator's screen changes, which
    // moves the highlight to the newly selected item.
    val currentScreen by local2.current.collectAsState()
    
    // set the hand cursor and background if this screen's id is selected
    val cursorAndBackground = this@composed.cursor(PointerIcon.Hand).then(
        if (currentScreen.id == screen.id) {
            // Only a DefaultIndicationFactory exposes backgroundColor and cornerRadius; with any
            // other indication the selected item gets the hand cursor but no background.
            val defaultIndication = localIndication as? DefaultIndicationFactory
            if (defaultIndication != null) {
                Modifier.background(defaultIndication.backgroundColor, RoundedCornerShape(defaultIndication.cornerRadius))
            } else {
                Modifier
            }
        } else {
            Modifier
        }
    )
    
    // The interaction source is remembered so it survives recomposition, and onClick is keyed on
    // the navigator and screen so its lambda is rebuilt only when either changes.
    cursorAndBackground.clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = localIndication,
        onClick = remember(local2, screen) {
            {
                local2.navigate(screen)
            }
        }
    )
}

/**
 * Passes SidebarItemContainerModifier as the composed factory, so it runs in composition for each
 * element it is applied to.
 */
private fun Modifier.sidebarItemContainer(): Modifier = composed(factory = SidebarItemContainerModifier)
