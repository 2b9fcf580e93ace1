/*
 * Builds the main window's header and its provider selector menu with Compose and the Crystal UI
 * toolkit. MainHeader reads accounts, the URI handler, the enterprise config, i18n and the
 * navigator from composition locals and collects their flows as state. It then lays out a logo row
 * with actions above an indented enterprise row. ProvidersSelector splits the view model's
 * providers into sorted bundled and external lists and builds a menu of Recents, bundled
 * providers, external providers and Manage plugins, with Alt hotkeys for the bundled ones. Every
 * menu click and shortcut goes through handleProvidersMenuClick, which maps a provider id to a
 * Screen and navigates there.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.Badge
import com.jetbrains.toolbox.ui.AppImages
import androidx.compose.material.LocalContentColor
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.mime.DataUri
import com.jetbrains.toolbox.ui.components.ImageFromDataUrl
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

// Bundled providers listed here come first, in this order; all others follow.
private val wellKnownProviderOrder = listOf("local", "ssh", "spaceport", "dummy")
/**
 * Outer padding of one Crystal grid unit on every side; `unit` converts grid steps to Dp, so the
 * real size follows that library's unit.
 */
private val DefaultMainHeaderPadding: PaddingValues = PaddingValues(1.unit)
/**
 * The bottom is left at zero so the enterprise row sits directly under the logo row.
 */
private val DefaultMainHeaderInnerPadding: PaddingValues = PaddingValues(start = 1.unit, top = 2.unit, end = 1.unit)
private val DefaultAppLogoPadding: PaddingValues = PaddingValues(horizontal = 1.unit)

@Composable
fun MainHeader(
    selfUpdateViewModel: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultMainHeaderPadding,
) {
    val accounts: AccountManager = LocalAccountManager.current
    val uriHandler: UriHandler = LocalUriHandler.current
    val enterpriseConfigManager: EnterpriseConfigManager = LocalEnterpriseConfigManager.current
    val i18n = LocalI18n.current

    // collectAsState subscribes to each flow and recomposes MainHeader when the enterprise config,
    // auth state, active account or current screen changes; the State holders themselves, not
    // their values, are handed to the child sections.
    val tbeConfig = enterpriseConfigManager.config.collectAsState()
    val enterpriseProvider: ToolboxEnterpriseAccountProvider = accounts.enterprise
    val authState = enterpriseProvider.authState.collectAsState()
    val account = enterpriseProvider.activeAccount.collectAsState()

    val navigator = LocalNavigator.current
    val current = navigator.current.collectAsState()

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        HorizontalZebra(
            spacing = 1.unit,
            modifier = Modifier
                .fillMaxWidth()
                .padding(DefaultMainHeaderInnerPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted Row takes all width left after the logo, and Arrangement.End pushes the
            // actions to the right edge.
            AppLogoImage()
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Full content alpha makes the actions draw at full opacity whatever alpha an
                // enclosing surface provides.
                CompositionLocalProvider(LocalContentAlpha provides 1f) {
                    MainHeaderActions(providerSelectorViewModel, selfUpdateViewModel, i18n, current)
                }
            }
        }
        // Every Text in the enterprise row picks up body3 as its default style through
        // LocalTextStyle.
        CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body3) {
            // The 50 dp start padding indents this row under the logo, and the minimum height
            // keeps at least two units of space even when its content is shorter.
            HorizontalZebra(
                spacing = 1.unit,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 2.unit)
                    .padding(start = 50.dp)
            ) {
                MainHeaderEnterpriseSection(tbeConfig, account, i18n, authState, uriHandler, enterpriseProvider)
            }
        }
    }
}

@Composable
private fun AppLogoImage(
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultAppLogoPadding
) {
    HorizontalZebra(
        spacing = 1.5.unit,
        modifier = modifier.padding(padding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // requiredSize pins both images to exact sizes whatever constraints arrive; only the text
        // image is tinted, so it follows the current content color while the icon keeps its own
        // colors.
        Image(AppImages.appLogoIcon, modifier = Modifier.requiredSize(22.dp, 26.dp))
        Image(AppImages.appLogoText, modifier = Modifier.requiredSize(73.dp, 25.dp), colorFilter = ColorFilter.tint(LocalContentColor.current))
    }
}

/**
 * The menu item list is rebuilt on every composition from the sorted providers; only the open flag
 * is remembered across compositions.
 */
@Composable
internal fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
    val navigator = LocalNavigator.current
    val menuItems = mutableListOf<MenuItem>()
    val showMenu = remember { mutableStateOf(false) }
    val providerSelectorState = viewModel.state.collectAsState().value
    val groupedProviders = providerSelectorState.sortProviders()
    val screen by navigator.current.collectAsState()
    val i18n = LocalI18n.current
    // On the Recents screen nothing is selected and the anchor shows Recents. On a remote screen
    // the provider with the matching id is used, falling back to the first provider when that id
    // is not listed. Any other screen shows the first provider, which after sorting is "local"
    // whenever a bundled "local" exists.
    val selectedProvider = when (val currentScreen = screen) {
        is Screen.Recents -> null
        is Screen.RemoteScreen -> groupedProviders.allProviders.find { it.id == currentScreen.providerId }
            ?: groupedProviders.allProviders.firstOrNull()
        else -> groupedProviders.allProviders.firstOrNull()
    }
    // Alt+1, Alt+2, ... for the bundled providers; null where no number key exists
    val bundledProviderHotkeys = List(groupedProviders.bundledProviders.size) { index ->
        InputKey.fromNumber(index + 1)?.let {
            // return@List makes this Hotkey the element for the index; when fromNumber yields null
            // the let is skipped and the element is null.
            return@List Hotkey(InputKey.Alt, it)
        }
    }

    // Recents uses the synthetic id "recents", which handleProvidersMenuClick sends to
    // Screen.Recents instead of a provider screen.
    menuItems += MenuItem(
        accessibleContent = i18n.tr("Recents"),
        onClick = remember(navigator) {
            { navigator.handleProvidersMenuClick(DevEnvironmentProviderId("recents")) }
        },
        content = {
            RecentsMenuItem()
        }
    )
    menuItems += MenuSeparator()
    // The hotkey list is indexed by the same position, so both must come from the same sorted
    // bundledProviders list.
    groupedProviders.bundledProviders.forEachIndexed { index, provider ->
        menuItems += MenuItem(
            accessibleContent = provider.name,
            onClick = remember(navigator, provider) {
                { navigator.handleProvidersMenuClick(provider.id) }
            },
            content = {
                ProvidersListItemWithHotkey(
                    provider,
                    ProviderUpdateNotification.InlineIcon,
                    hotkey = bundledProviderHotkeys[index]
                )
            }
        )
    }
    // The external section and its separator appear only when external providers exist, so no
    // empty section is framed by separators.
    if (groupedProviders.externalProviders.isNotEmpty()) {
        menuItems += MenuSeparator()
        groupedProviders.externalProviders.forEach { providerState ->
            menuItems += MenuItem(
                accessibleContent = providerState.name,
                onClick = remember(navigator, providerState) {
                    { navigator.handleProvidersMenuClick(providerState.id) }
                },
                content = { ProvidersListItem(providerState, ProviderUpdateNotification.InlineIcon) }
            )
        }
    }

    // With no providers at all, the menu is just Recents, one separator and Manage plugins.
    if (groupedProviders.allProviders.isNotEmpty()) {
        menuItems += MenuSeparator()
    }

    // One flag drives both the icon after Manage plugins and the badge on the anchor, so any
    // single provider's update is visible while the menu is closed.
    val anyProviderUpdateAvailable = groupedProviders.allProviders.any { it.updateAvailable }
    val managePluginsString = i18n.tr("Manage plugins…")
    menuItems += MenuItem(accessibleContent = managePluginsString, onClick = remember(navigator) { { navigator.navigate(Screen.GatewayPlugins) } }) {
        if (anyProviderUpdateAvailable) {
            MenuItemTextWithIcon(
                managePluginsString,
                icon = { modifier ->
                    ProviderListItemUpdateIcon(modifier)
                }
            )
        } else {
            Text(managePluginsString)
        }
    }

    // The Menu gets the MutableState itself, while the anchor gets only its current value.
    Menu(
        items = menuItems,
        expanded = showMenu
    ) {
        SelectAnchor(showMenu.value) {
            ProvidersSelectorAnchor(
                selectedProvider, anyProviderUpdateAvailable
            )
        }
    }

    // Keyed on the bundled provider list; bundled providers whose hotkey is null get no shortcut,
    // and each action navigates exactly as the matching menu item does.
    DisposableShortcutSubscription(groupedProviders.bundledProviders) {
        groupedProviders.bundledProviders.forEachIndexed { index, providerState ->
            bundledProviderHotkeys[index]?.let {
                addShortcut(
                    it,
                    true,
                    action = { navigator.handleProvidersMenuClick(providerState.id) })
            }
        }
    }
}

@Composable
private fun MenuItemTextWithIcon(text: String, modifier: Modifier = Modifier, icon: @Composable (Modifier) -> Unit) {
    // The [icon] tag names "item-icon", which inlineIcons resolves to the icon lambda; the tag
    // name and the map key must match, and the two spaces separate the icon from the text.
    TaggedText(
        text = text + "  [icon]item-icon[/icon]",
        modifier = modifier,
        inlineIcons = mapOf("item-icon" to icon),
    )
}

@Composable
internal fun EnterpriseAuthenticationWarning(actualConfig: TbeMachineConfig, modifier: Modifier = Modifier) {
    val accounts: AccountManager = LocalAccountManager.current
    val enterpriseProvider: ToolboxEnterpriseAccountProvider = accounts.enterprise
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current
    // tr fills the {{companyName}} placeholder with the company name from the machine config.
    val tooltipText = i18n.tr(
        "Log in to use IDEs, plugins, and configurations approved by {{companyName}}",
        "companyName" to actualConfig.companyName
    )
    HorizontalZebra(spacing = 0.5.unit, modifier = modifier) {
        alignedByBaseline {
            EnterpriseAuthenticationWarningTooltip(tooltipText)
        }
        Link(
            i18n.tr("Log in"),
            modifier = Modifier
                .alignByBaseline()
                .testTag("loginButton"),
            enabled = true,
            onClick = remember(uriHandler, enterpriseProvider, actualConfig) {
                { uriHandler.openUri(enterpriseProvider.initiateLogin(actualConfig)) }
            }
        )
    }
}

@Composable
internal fun RecentsMenuItem() {
    val i18n = LocalI18n.current
    ProvidersMenuItem(i18n.tr("Recents"), GenericImageKeys.Running)
}

@Composable
private fun ProvidersMenuItem(
    text: String,
    icon: ImageKey,
    modifier: Modifier = Modifier
) {
    // The icon is wrapped in alignedByBaseline and the text uses alignByBaseline, so both rest on
    // one baseline.
    HorizontalZebra(spacing = 1.unit, modifier = modifier) {
        alignedByBaseline {
            Icon(icon, null, 2.unit)
        }
        Text(text, modifier = Modifier.alignByBaseline())
    }
}

@Composable
internal fun ProviderListItemUpdateIcon(modifier: Modifier = Modifier) {
    Icon(
        GenericImageKeys.Update,
        contentDescription = null,
        modifier = modifier,
        tint = CrystalPalette.Blues.primaryAccent.current
    )
}

@Composable
internal fun ProvidersListItem(
    provider: ProviderSelectorViewState,
    updateNotificationType: ProviderUpdateNotification,
    modifier: Modifier = Modifier,
    forceUpdateNotification: Boolean = false
) {
    // forceUpdateNotification shows the indicator even when this provider has no update; the
    // anchor passes true when any provider has one.
    val showUpdateNotification = provider.updateAvailable || forceUpdateNotification
    HorizontalZebra(spacing = 1.unit, modifier = modifier) {
        alignedByBaseline {
            // IconBadge puts a badge at the icon's top end, InlineIcon puts an icon after the
            // name; without a notification, the plain icon and name are drawn.
            if (showUpdateNotification && updateNotificationType == ProviderUpdateNotification.IconBadge) {
                WithBadge(Badge.Notification, badgeSize = 0.75.unit, alignment = BadgeAlignment.TopEnd) { ProvidersListItemIcon(provider) }
            } else {
                ProvidersListItemIcon(provider)
            }
        }
        if (showUpdateNotification && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
            MenuItemTextWithIcon(
                provider.name,
                modifier = Modifier.alignByBaseline(),
                icon = { modifier ->
                    ProviderListItemUpdateIcon(modifier)
                }
            )
        } else {
            Text(provider.name, modifier = Modifier.alignByBaseline())
        }
    }
}

@Composable
private fun ProvidersListItemWithHotkey(
    provider: ProviderSelectorViewState,
    notificationType: ProviderUpdateNotification,
    hotkey: Hotkey?,
    modifier: Modifier = Modifier
) {
    // The hotkey may be null; it is passed through to MenuItemWithHotkey unchanged.
    MenuItemWithHotkey(hotkey) {
        ProvidersListItem(provider, notificationType, modifier)
    }
}

@Composable
private fun ProvidersListItemIcon(provider: ProviderSelectorViewState, size: Dp = 2.unit) {
    // A provider icon is turned into a data URI from its media type and raw content and tinted
    // with the primary text color; without one, an Avatar is drawn from the name, seeded with the
    // provider id.
    provider.icon?.let { icon ->
        ImageFromDataUrl(
            DataUri.from(icon.type.mediaType.presentation(), icon.content),
            modifier = Modifier.size(size),
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
        )
    } ?: Avatar(
        name = provider.name,
        seed = provider.id.value,
        size = size,
        shape = MaterialTheme.shapes.small
    )
}

/**
 * Known ids sort by their position in wellKnownProviderOrder; any other id gets Int.MAX_VALUE and
 * sorts after them. For example "ssh" gives 1 and "docker" gives Int.MAX_VALUE.
 */
private fun ProviderSelectorViewState.getSortKey(): Int {
    return wellKnownProviderOrder.indexOf(id.value).takeIf { it != -1 } ?: Int.MAX_VALUE
}

private fun List<ProviderSelectorViewState>.sortProviders(): Providers {
    // partition puts providers with isBundled true in the first list. Bundled ones sort by key and
    // then by name, so bundled ["zeta", "ssh", "alpha", "local"] becomes local, ssh, alpha, zeta;
    // external ones sort by name alone.
    val (bundledProviders, externalProviders) = partition { it.isBundled }
    val sortedBundledProviders = bundledProviders.sortedWith(compareBy({ it.getSortKey() }, { it.name }))
    val sortedExternalProviders = externalProviders.sortedBy { it.name }
    return Providers(sortedBundledProviders, sortedExternalProviders)
}

private fun Navigator.handleProvidersMenuClick(id: DevEnvironmentProviderId) {
    // "local" opens Screen.Main rather than a provider screen, "recents" opens Screen.Recents, and
    // every other id opens a GatewayProvider screen for that id.
    val destination = when (id.value) {
        "local" -> Screen.Main
        "recents" -> Screen.Recents
        else -> Screen.GatewayProvider(id)
    }
    navigate(destination)
}

/**
 * How a provider's pending update shows: an icon after its name, or a badge on its icon.
 */
internal enum class ProviderUpdateNotification { InlineIcon, IconBadge }

/**
 * The selector's providers: the bundled ones (which get hotkeys) and the external ones, each list sorted.
 */
private data class Providers(
    val bundledProviders: List<ProviderSelectorViewState>,
    val externalProviders: List<ProviderSelectorViewState>,
) {
    /**
     * Concatenated on each access, so every read builds a new list with the bundled providers
     * before the external ones.
     */
    val allProviders: List<ProviderSelectorViewState> get() = bundledProviders + externalProviders
}

/**
 * The selector's anchor: the selected provider with a badge when any provider has an update, or Recents when none is selected.
 */
@Composable
private fun ProvidersSelectorAnchor(selectedProvider: ProviderSelectorViewState?, anyProviderUpdateAvailable: Boolean) {
    // With nothing selected, the anchor shows the Recents row; otherwise it shows the selected
    // provider with its update badge forced on when any provider has an update.
    if (selectedProvider == null) {
        RecentsMenuItem()
    } else {
        ProvidersListItem(selectedProvider, ProviderUpdateNotification.IconBadge, forceUpdateNotification = anyProviderUpdateAvailable)
    }
}
