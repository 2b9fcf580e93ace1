/*
 * Renders the fixed-width sidebar for the wide layout. It shows a vertical list of navigation
 * entries, and clicking an entry asks the navigator to open that entry's Screen. A footer holding
 * the account and the main menu sits at the bottom. Provider entries come from the providers view
 * model's state and are built only when the Gateway integration composition local is true. The
 * account, navigator and integration flag are all read from composition locals, so the caller's
 * tree decides what appears.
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
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.PartialInternalSettings
import com.jetbrains.toolbox.ui.components.layout.views.ViewSeparator
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer
import icons.Gateway
import com.jetbrains.toolbox.ui.icons.Icon
import com.jetbrains.toolbox.platform.images.assets.vector.local
import com.jetbrains.toolbox.platform.images.assets.vector.plugin
import com.jetbrains.toolbox.platform.images.assets.vector.running
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ProvidersListViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.DefaultIconContainerSize
import org.jetbrains.crystal.LocalIslandColor
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun WideModeSidebar(
    settings: PartialInternalSettings,
    listViewModel: ProvidersListViewModel,
    selfUpdateViewModel: SelfUpdateViewModel
) {
    // The fixed 205 dp width and full height give the column leftover vertical space, which the
    // weighted spacer below uses up.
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
            0.5.unit,
            modifier = Modifier.padding(start = 1.unit, end = 1.unit, top = 2.5.unit, bottom = 1.unit)
        ) {
            // A local composable, so every separator in this list gets the same vertical padding
            // of 1 unit.
            @Composable
            fun SidebarSeparator() {
                ViewSeparator(contentPadding = PaddingValues(vertical = 1.unit))
            }

            SidebarItem("Recents", Gateway.running, Screen.Recents)
            SidebarSeparator()

            SidebarItem("Local", Gateway.local, Screen.Main)
            SidebarSeparator()

            if (LocalGatewayIntegration.current) {
                // collectAsState subscribes to the provider list, so adding or removing a provider
                // recomposes the sidebar with matching entries.
                val providers by  listViewModel.state.collectAsState()
                providers.forEach { provider ->
                    SidebarItem(provider.description, provider.icon, Screen.GatewayProvider(provider.providerId))
                }

                // With an empty list no separator is drawn, so two separators never sit back to
                // back after the Local entry.
                if (providers.isNotEmpty()) {
                    SidebarSeparator()
                }
            }

            SidebarItem("Settings", Gateway.settings, Screen.Settings())
            SidebarItem("Plugins", Gateway.plugin, Screen.GatewayPlugins)
            // The weight takes all leftover height, pushing the account and menu row to the bottom
            // edge.
            Spacer(Modifier.weight(1f))
            HorizontalZebra(
                1.unit,
                modifier = Modifier.padding(1.unit).fillMaxWidth(),
            ) {
                // The weighted spacer between the account and the menu pushes MainMenu to the
                // right end of the row.
                alignedByBaseline {
                    Account(LocalAccountManager.current)
                    Spacer(Modifier.weight(1f))
                    MainMenu(selfUpdateViewModel)
                }
            }

        }
    }
}

@Composable
private fun Account(account: AccountManager) {
    // Both accounts are collected on every composition, so logging in or out of either one
    // recomposes this footer.
    val jbAccount = account.jba.activeAccount.collectAsState().value
    val loggedInEnterprise = account.enterprise.activeAccount.collectAsState().value

    // apply returns its non-null receiver, so each ?: branch runs only when the account before it
    // is null. The enterprise account therefore wins, then the JBA account, and with neither the
    // text "Log in" is shown.
    loggedInEnterprise?.apply {
        org.jetbrains.crystal.Avatar(
            displayName = fullName,
            hint = fullName,
            size = 2.5.unit
        )

        Spacer(Modifier.width(1.unit))
        Text(fullName)
    } ?: jbAccount?.apply {
        org.jetbrains.crystal.Avatar(
            displayName = fullName.ifEmpty { email },
            hint = email,
            size = 2.5.unit
        )
        Spacer(Modifier.width(1.unit))
        Text(fullName)
    } ?: Text("Log in")
}

@Composable
private fun SidebarItem(
    text: String,
    iconSource: Any?,
    screen: Screen
) {
    // The navigator is read once during composition, and the click lambda uses that instance.
    val navigator = LocalNavigator.current
    Row(
        Modifier
            .cursor(PointerIcon.Hand)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onClick = { navigator.navigate(screen) }
            )
            .fillMaxWidth()
            .padding(horizontal = 1.unit, vertical = 0.75.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null icon source, both the icon and its spacer are skipped, and the text starts
        // at the row's left padding.
        if (iconSource != null) {
            Icon(
                source = iconSource,
                containerSize = DefaultIconContainerSize,
                tint = CrystalPalette.General.primaryText.current
            )
            Spacer(Modifier.width(0.5.unit))
        }
        Text(
            text,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.body1
        )
    }
}
