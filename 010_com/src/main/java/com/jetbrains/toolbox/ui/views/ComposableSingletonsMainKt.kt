/*
 * Holds three composable lambdas, each created once as a field of this object: an empty
 * animated-visibility body, the Services tab title followed by its callout, and a menu badge.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.components.ServicesCallout
import com.jetbrains.toolbox.ui.navigation.title

internal object ComposableSingletonsMainKt {

    /**
     * Draws nothing, so the animated content is empty.
     */
    val `lambda-1`: @Composable AnimatedVisibilityScope.() -> Unit =
        {
        }

    /**
     * The caller supplies the TextStyle, and the title is drawn with it before ServicesCallout.
     */
    val `lambda-2`: @Composable (TextStyle) -> Unit =
        {
            Text(
                text = getTitle(tab = Tab.Services),
                style = it,
            )
            ServicesCallout()
        }

    val `lambda-3`: @Composable () -> Unit =
        {
            MainMenuBadge()
        }
}
