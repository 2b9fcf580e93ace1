/*
 * Lays out the main window as a menu strip beside a column that holds a tab row above the
 * navigator's content. Menu and TabMenu take their view models from composition locals and turn
 * the models' state flows into Compose state with collectAsState, so any new emission recomposes
 * them. Menu also subscribes both of its view models inside lifetimed effects, and it passes each
 * menu action to its view model as a lambda. When a self-update is available, the menu anchor adds
 * a badge and uses a longer accessible text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.desktop.ui.tooling.preview.Preview
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Badge
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import name.kropp.kotlinx.gettext.I18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as IconObject
import org.jetbrains.crystal.icons.icon.Settings as crystalSettings

@Composable
fun MainWindow(onClose: () -> Unit, onHide: () -> Unit, navigator: Navigator) {
    val windowService = localWindowService.current
    // This call is made directly in the composable body, not inside an effect, so it runs on every
    // composition of MainWindow.
    BuiltinService.WINDOW.makeOpen(windowService)

    Row {
        Menu()
        Switcher(navigator)
    }
}

@Composable
fun Menu() {
    val viewModel = localMainMenuViewModel.current
    val selfUpdateViewModel = localSelfUpdateViewModel.current

    val selfUpdates by selfUpdateViewModel.state.collectAsState()

    // The effect is keyed on the view model instance, which ties the subscription to that instance
    // rather than to each recomposition.
    LifetimedDisposableEffect(selfUpdateViewModel) {
        selfUpdateViewModel.subscribe()
    }

    val viewState by viewModel.state.collectAsState()

    LifetimedDisposableEffect(viewModel) {
        viewModel.subscribe()
    }

    MenuScaffold(
        viewState,
        onRemoteDevelopment = { viewModel.onRemoteDevelopment() },
        onManageToolcahin = { viewModel.onManageToolchains() },
        onSettings = { viewModel.onSettings() },
        onReportIssue = { viewModel.onReportIssue() },
        onFeedback = { viewModel.onFeedback() },
        onHelp = { viewModel.onHelp() },
        onInviteFriends = { viewModel.onInviteFriends() },
        onOpenConsoleWindow = { viewModel.onOpenConsoleWindow() },
        onQuit = { viewModel.onQuit() },
        dropDownMenuAnchor = { MainMenuAnchor(selfUpdates) }
    )
}

@Composable
private fun MainMenuAnchorIcon(accessibleContent: String) {
    val isGateway = LocalGatewayIntegration.current
    // When the Gateway integration local is true, the Gateway settings asset is used; in every
    // other case the crystal settings icon is used.
    val settingsIcon = if (isGateway) Gateway.settings else IconObject.crystalSettings
    Icon(settingsIcon, accessibleContent, 2.25.unit, 3.unit)
}

@Composable
internal fun MainMenuBadge(modifier: Modifier = Modifier) {
    Badge(modifier, MaterialTheme.colors.primary)
}

@Composable
private fun MainMenuAnchor(selfUpdates: SelfUpdateViewState) {
    val i18n = LocalI18n.current
    // The same string serves as both the tooltip and the icon's accessible content, so
    // screen-reader users also learn that an update is available.
    val accessibleContent = if (selfUpdates.updateAvailable) i18n.tr("Toolbox App menu. Update is available.") else i18n.tr("Toolbox App menu")
    TooltipArea(accessibleContent) {
        if (selfUpdates.updateAvailable) {
            // The Box holds the icon in its top-start corner so that the badge can sit over it.
            // The badge is aligned to TopEnd and then offset by -2dp horizontally and +2dp
            // vertically, which moves it left and down onto the icon's corner.
            Box(contentAlignment = Alignment.TopStart) {
                MainMenuAnchorIcon(accessibleContent)

                // The test tag lets UI tests check whether the update badge is shown.
                MainMenuBadge(modifier = Modifier.offset(-2.dp, 2.dp).align(Alignment.TopEnd).testTag("updateBadge"))
            }
        } else {
            MainMenuAnchorIcon(accessibleContent)
        }
    }
}

@Composable
fun Switcher(navigator: Navigator) {
    Column {
        TabMenu()
        Content(navigator)
    }
}

@Composable
fun TabMenu(model: TabMenuViewModel = localTabMenuViewModel.current) {
    val tabs by model.tabs.collectAsState()

    MenuGroup {
        Row(
                modifier = Modifier.padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
        ) {
            Row(modifier = Modifier.background(MaterialTheme.colors.checkBackgroundColor, RoundedCornerShape(4.dp)).padding(horizontal = 1.dp, vertical = 1.dp)) {
                // A divider is drawn before each tab and one more after the loop, so n tabs get
                // n+1 dividers. For example, 3 tabs produce 4 dividers, and each button ends up
                // between two of them.
                tabs.forEach { tab ->
                    val isDisabled by tab.disabled.collectAsState()

                    MenuGroupDivider()

                    VerySmallButton(
                            onClick = tab::onClick,
                            modifier = Modifier.testTag(tab.label),
                            color = tab.color,
                            enabled = !isDisabled
                    ) {
                        Icon(tab.icon, tab.label, size = IconSize.SMALL)
                    }
                }
                MenuGroupDivider()
            }
        }
    }
}

@Preview(name = "Default Menu")
@Composable
fun MenuPreview() {
    Menu()
}
