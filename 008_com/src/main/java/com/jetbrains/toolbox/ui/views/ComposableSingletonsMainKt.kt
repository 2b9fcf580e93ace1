/*
 * Holds two composable lambdas as static fields: lambda_1 shows the Services tab title in whatever
 * TextStyle its caller passes, followed by ServicesCallout, and lambda_2 shows MainMenuBadge.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.jetbrains.toolbox.settings.Tab
import com.jetbrains.toolbox.ui.components.ServicesCallout
import com.jetbrains.toolbox.ui.navigation.getTitle

@Suppress("ktlint", "detekt")
object ComposableSingletonsMainKt {
    @JvmField
    val lambda_1: @Composable (TextStyle) -> Unit = { it: TextStyle ->
        Text(
            text = getTitle(Tab.Services),
            style = it,
        )

        ServicesCallout()
    }

    @JvmField
    val lambda_2: @Composable () -> Unit = {
        MainMenuBadge()
    }
}
