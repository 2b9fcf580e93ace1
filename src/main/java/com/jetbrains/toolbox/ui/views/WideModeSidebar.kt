/*
 * Builds the fixed-width navigation column for the wide layout. It stacks clickable rows for
 * Recents, any entities listed for that position, Local, the non-local gateway providers, Settings
 * and Plugins, with an account and main-menu footer at the bottom. Each row watches the
 * navigator's current screen to decide whether it is highlighted, and calls navigate on click. The
 * footer shows one signed-in identity, and the enterprise account takes precedence over the jba
 * one.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.ui.images.UiImage
import com.jetbrains.toolbox.platform.ui.images.uiImage
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.components.layout.views.MainMenu
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.SidebarItemEntity
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.decorations.DefaultIndicationFactory
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.DefaultIconContainerSize as defaultIconContainerSize
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Column holding every sidebar row. The provider rows come from the list view model's state flow,
 * so they recompose when that state changes. The footer uses the account manager provided by
 * LocalAccountManager.
 */
@Composable
fun WideModeSidebar(listViewModel: ProvidersListViewModel, selfUpdateViewModel: SelfUpdateViewModel) {
    Column(
        modifier = Modifier
            .width(205.dp)
            .fillMaxHeight()
            .background(LocalIslandColor.current.current),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ViewTopSpacer()

        VerticalZebra(
            spacing = 0.5.unit,
            modifier = Modifier.padding(start = 1.unit, top = 2.5.unit, end = 1.unit, bottom = 1.unit)
        ) {
            SidebarItem("Recents", GenericImageKeys.Running.uiImage, Screen.Recents)

            // Extra items are placed right after Recents, in the order entities() returns them.
            // Each one opens a RhizomeBacked screen that wraps the entity's screen.
            SidebarItemEntity.entities(SidebarItemEntity.PositionToDisplay.AfterRecents).forEach { entity ->
                SidebarItem(entity.text, entity.iconSource, Screen.RhizomeBacked(entity.screen))
            }

            SidebarSeparator()

            SidebarItem("Local", GenericImageKeys.Local.uiImage, Screen.Main)

            SidebarSeparator()
            if (LocalGatewayIntegration.current) {
                // gateway providers; the local one is the Local item above
                val state by listViewModel.state.collectAsState()
                val providers = state.filter { it.providerId != DevEnvironmentProviderId.local }
                providers.forEach { provider ->
                    SidebarItem(provider.description, provider.icon?.uiImage, Screen.GatewayProvider(provider.providerId))
                }
                // A separator follows only if at least one non-local provider exists. With zero
                // providers, the separator above Local is followed directly by Settings, so two
                // separators never appear in a row.
                if (providers.isNotEmpty()) {
                    SidebarSeparator()
                }
            }

            SidebarItem("Settings", GenericImageKeys.Settings.uiImage, Screen.Settings())

            SidebarItem("Plugins", GenericImageKeys.Plugin.uiImage, Screen.GatewayPlugins)

            // This spacer takes the leftover height, which pushes the account/menu row to the
            // bottom of the sidebar.
            Spacer(modifier = Modifier.weight(1f))

            HorizontalZebra(
                spacing = 1.unit,
                modifier = Modifier.padding(1.unit).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Account(LocalAccountManager.current)
                // This spacer takes the free width between the account and the main menu, so the
                // menu sits at the right edge.
                Spacer(modifier = Modifier.weight(1f))
                MainMenu(selfUpdateViewModel)
            }
        }
    }
}

/**
 * Shows an avatar and name for the active account, or a "Log in" label when neither account flow
 * holds a value. Both flows are collected, so signing in or out updates the footer.
 */
@Composable
private fun Account(account: AccountManager) {
    val jbaAccount by account.jba.activeAccount.collectAsState()
    val enterpriseAccount by account.enterprise.activeAccount.collectAsState()

    when {
        // Enterprise is checked first, so when both accounts are active only the enterprise name
        // is shown.
        enterpriseAccount != null -> {
            // Delegated properties cannot be smart-cast, so the value is asserted non-null again
            // even though the branch already checked it.
            val name = requireNotNull(enterpriseAccount).fullName
            Avatar(name = name, seed = name, size = 2.5.unit)
            Spacer(modifier = Modifier.width(1.unit))
            Text(text = name)
        }

        jbaAccount != null -> {
            val jba = requireNotNull(jbaAccount)
            // An empty full name falls back to the email. For example, a fullName of "" with email
            // a@b shows "a@b". A whitespace-only name is not empty, so it is still used.
            val name = jba.fullName.takeIf { it.isNotEmpty() } ?: jba.email
            // The avatar seed is the email rather than the displayed name, so changing the name
            // does not change the avatar's seed.
            Avatar(name = name, seed = jba.email, size = 2.5.unit)
            Spacer(modifier = Modifier.width(1.unit))
            Text(text = name)
        }

        else -> {
            Text(text = "Log in")
        }
    }
}

@Composable
private fun SidebarSeparator() {
    ViewSeparator(PaddingValues(vertical = 1.unit))
}

/**
 * One navigation row. It is highlighted when the navigator's current screen has the same id as
 * this row's screen, and clicking it navigates there. Comparing ids lets a freshly built
 * Screen.Settings() still match the current screen.
 */
@Composable
private fun SidebarItem(text: String, iconSource: UiImage?, screen: Screen) {
    val indication = LocalIndication.current
    val navigator = LocalNavigator.current
    val current by navigator.current.collectAsState()

    var baseModifier = Modifier.cursor(PointerIcon.Hand)

    if (current.id == screen.id) {
        // The highlight is drawn only when the current indication is a DefaultIndicationFactory.
        // With any other indication, the selected row looks like the rest.
        val highlight = (indication as? DefaultIndicationFactory)
        if (highlight != null) {
            baseModifier = baseModifier.background(color = highlight.backgroundColor, shape = RoundedCornerShape(highlight.cornerRadius))
        }
    }
    val interactionSource = remember { MutableInteractionSource() }
    // The click lambda is rebuilt only when the navigator or screen key changes.
    val clickAction: () -> Unit = remember(navigator, screen) {
        { navigator.navigate(screen) }
    }
    // The cursor and highlight come before clickable, and padding comes last. As a result, the
    // highlight and the click area cover the whole padded row.
    val modifier = baseModifier
        .clickable(interactionSource = interactionSource, indication = indication, onClick = clickAction)
        .fillMaxWidth().padding(horizontal = 1.unit, vertical = 0.75.unit)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // A null icon, such as a provider whose icon is null, drops both the icon and its gap, so
        // the text starts at the row's left padding.
        if (iconSource != null) {
            Icon(
                image = iconSource,
                color = CrystalPalette.General.primaryText.current,
                containerSize = defaultIconContainerSize
            )
            Spacer(Modifier.width(0.5.unit))
        }

        Text(text, fontWeight = FontWeight.Normal, style = MaterialTheme.typography.body1)
    }
}
