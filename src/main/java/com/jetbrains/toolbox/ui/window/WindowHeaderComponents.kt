/*
 * Builds the pieces of a window header: back and forward navigation buttons, a title, and an icon.
 * The navigation buttons take the navigator from a composition local and collect its
 * previous-screen and next-screen flows. Each button is enabled, and shows a hotkey tooltip, only
 * while its flow holds a screen. Clicks call the navigator with MOUSE as the UI generator. The
 * title collects the current screen and its title, and asks the screen manager for a category
 * whose name and icon take precedence.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.images.internal.JetBrainsImageKeys
import com.jetbrains.toolbox.ui.ScreenManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalNativeWindowHeaderBridge
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.NavigateBackInHistory
import com.jetbrains.toolbox.ui.navigation.NavigateForwardInHistory

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.HotkeyTooltip
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun WindowHeaderNavigationButtons() {
    val nativeHeaderBridge = LocalNativeWindowHeaderBridge.current
    // With no native header bridge in the composition the row gets a plain Modifier; with one, its
    // pointer handling goes through interceptPointerEventsLocally with that bridge.
    Row(
        modifier = nativeHeaderBridge?.let { bridge ->
            Modifier.interceptPointerEventsLocally(bridge)
        } ?: Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        BackNavigationButton()
        ForwardNavigationButton()
    }
}

@Composable
private fun NavigationButton(
    iconKey: ImageKey,
    tooltip: (@Composable () -> Unit)?,
    isEnabled: Boolean,
    onClick: () -> Unit
) {
    // A null tooltip is how disabled buttons end up with no tooltip; the callers decide this from
    // their enabled state.
    TooltipArea(tooltip = tooltip) {
        IconButton(iconKey, enabled = isEnabled, onClick = onClick)
    }
}

@Composable
fun BackNavigationButton() {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    // collectAsState recomposes this button whenever the previous screen changes, so a null value
    // (nothing to go back to) disables it at once.
    val previousScreen by navigator.previousScreen.collectAsState()
    val isEnabled = previousScreen != null

    // Disabled buttons get null rather than an empty tooltip, so no tooltip area content is shown
    // for them.
    val tooltip: (@Composable () -> Unit)? = if (isEnabled) {
        {
            HotkeyTooltip(
                i18n.tr("Back to {{screenName}}", "screenName" to navigator.backLabel.localize(i18n)),
                NavigateBackInHistory
            )
        }
    } else {
        null
    }

    NavigationButton(
        iconKey = GenericImageKeys.ArrowLeft,
        tooltip = tooltip,
        isEnabled = isEnabled,
        onClick = remember(navigator) {
            { navigator.back(uiGenerator = FusEnums.UIGenerator.MOUSE) }
        }
    )
}

@Composable
fun ForwardNavigationButton() {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    // Mirrors the back button: a null next screen disables the button and drops its tooltip.
    val nextScreen by navigator.nextScreen.collectAsState()
    val isEnabled = nextScreen != null

    val tooltip: (@Composable () -> Unit)? = if (isEnabled) {
        {
            HotkeyTooltip(
                i18n.tr("Forward to {{screenName}}", "screenName" to navigator.forwardLabel.localize(i18n)),
                NavigateForwardInHistory
            )
        }
    } else {
        null
    }

    NavigationButton(
        iconKey = GenericImageKeys.ArrowRight,
        tooltip = tooltip,
        isEnabled = isEnabled,
        onClick = remember(navigator) {
            { navigator.forward(FusEnums.UIGenerator.MOUSE) }
        }
    )
}

@Composable
fun WindowHeaderTitle(screenManager: ScreenManager) {
    val i18n = LocalI18n.current
    val navigator = LocalNavigator.current
    val screenTitle by navigator.currentScreenTitle.collectAsState()
    // Collecting current makes the category lookup below rerun on every screen change; screenTitle
    // is used only when no category resolves.
    val currentScreen by navigator.current.collectAsState()
    HorizontalZebra(
        spacing = .75.unit,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The screen category's name wins over the screen's own title
        val screenCategory = screenManager.resolveScreenCategory(currentScreen)
        val label = (screenCategory?.name ?: screenTitle).localize(i18n)
        // The icon is drawn only when a category exists and has an icon; otherwise the label
        // stands alone.
        screenCategory?.icon?.let { icon ->
            Icon(icon)
        }
        // One line with an ellipsis keeps long labels from growing the header's height.
        SecondaryText(
            text = label,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
fun WindowHeaderIcon() {
    // Fixed size of 3 units, with 2 units of padding on every side.
    Icon(
        key = JetBrainsImageKeys.Toolbox,
        size = 3.unit,
        modifier = Modifier.padding(2.unit)
    )
}
