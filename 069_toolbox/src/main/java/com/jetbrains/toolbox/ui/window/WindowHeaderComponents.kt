/*
 * Builds the window header pieces in Compose: back and forward buttons, a title row for the
 * current screen, and a fixed app icon. Each button reads a screen-state flow from the navigator
 * supplied through LocalNavigator. A non-null value enables the button and yields a localized
 * tooltip naming the target screen. Clicks call the navigator's back or forward, tagged as mouse
 * input. The title shows the screen's category name and icon when ScreenManager resolves one, and
 * otherwise the navigator's own title.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun WindowHeaderNavigationButtons(
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        BackNavigationButton()
        ForwardNavigationButton()
    }
}

/**
 * Shared by both direction buttons. A null tooltip is passed on to TooltipArea unchanged.
 */
@Composable
private fun NavigationButton(
    iconKey: ImageKey,
    tooltip: String?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TooltipArea(
        tooltip = tooltip,
    ) {
        IconButton(
            iconKey = iconKey,
            enabled = enabled,
            onClick = onClick,
        )
    }
}

@Composable
fun BackNavigationButton() {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current

    // collectAsState recomposes this button whenever the previous-screen state changes. The button
    // is enabled, and gets a tooltip, only while that value is non-null.
    val hasPreviousScreen = navigator.previousScreenState.collectAsState().value != null
    val tooltip = when {
        hasPreviousScreen -> i18n.tr("Back to {{screenName}}", "screenName" to localize(navigator.backLabel, i18n))
        else -> null
    }
    NavigationButton(
        iconKey = GenericImageKeys.arrowLeft,
        tooltip = tooltip,
        enabled = hasPreviousScreen,
        onClick = remember(navigator) { { navigator.back(uiGenerator = FusEnums.UIGenerator.MOUSE) } },
    )
}

@Composable
fun ForwardNavigationButton() {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current

    // Mirrors the back button but reads the next-screen state and the forward label.
    val hasNextScreen = navigator.nextScreenState.collectAsState().value != null
    val tooltip = when {
        hasNextScreen -> i18n.tr("Forward to {{screenName}}", "screenName" to localize(navigator.forwardLabel, i18n))
        else -> null
    }
    NavigationButton(
        iconKey = GenericImageKeys.arrowRight,
        tooltip = tooltip,
        enabled = hasNextScreen,
        onClick = remember(navigator) { { navigator.forward(FusEnums.UIGenerator.MOUSE) } },
    )
}

@Composable
fun WindowHeaderTitle(screenManager: ScreenManager) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val currentScreenTitle by navigator.currentScreenTitle.collectAsState()
    val currentScreen by navigator.current.collectAsState()

    HorizontalZebra(
        margin = 0.75.unit,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Resolved on each recomposition from the collected current screen. A null category means
        // the title falls back to currentScreenTitle and no icon is drawn.
        val category = screenManager.resolveScreenCategory(currentScreen)
        val title = localize(category?.name ?: currentScreenTitle, i18n)
        val icon = category?.icon

        icon?.let {
            Icon(
                image = it
            )
        }

        SecondaryText(
            text = title,
        )
    }
}

@Composable
fun WindowHeaderIcon() {
    Icon(
        image = JetBrainsImageKeys.toolbox,
        size = 2.unit,
        padding = 3.unit
    )
}
