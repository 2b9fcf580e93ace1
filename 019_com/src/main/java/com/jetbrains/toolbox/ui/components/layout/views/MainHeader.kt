/*
 * Builds the main window header: an app logo, the header content from MainHeader, and below them a
 * secondary-text row for enterprise account details. It also defines the provider selector menu.
 * The menu sorts providers into bundled and external groups, gives bundled ones Alt+number
 * hotkeys, and sends clicks through handleProvidersMenuClick to a navigator screen. Navigation
 * state, the provider list and enterprise auth state are collected from flows, so any change to
 * them recomposes the affected parts.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.jetbrains.tbe.config.machine.TbeMachineConfig
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalWideMode
import com.jetbrains.toolbox.ui.components.MenuItemWithHotkey
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewModel
import com.jetbrains.toolbox.viewmodel.ProviderSelectorViewState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.SelectAnchor
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.hotkeys.DisposableShortcutSubscription
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.testing.LocalTestingEnvironment
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.body3

/**
 * The order in which well-known providers should be displayed.
 */
private val wellKnownProviderOrder = listOf(
    "local",
    "ssh",
    "spaceport",
    "dummy",
)

/**
 * Outer header padding and the MainHeader default; 1.unit is the spacing unit from the crystal
 * geometry package.
 */
private val DefaultMainHeaderPadding = PaddingValues(1.unit)

/**
 * Inner padding for the logo row: extra space on top and no bottom padding.
 */
private val DefaultMainHeaderInnerPadding = PaddingValues(start = 1.unit, top = 2.unit, end = 1.unit)

private val DefaultAppLogoPadding = PaddingValues(horizontal = 1.unit)

@Composable
fun MainHeader(
    selfUpdateViewModel: SelfUpdateViewModel,
    providerSelectorViewModel: ProviderSelectorViewModel,
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultMainHeaderPadding,
) {
    val accountManager = LocalAccountManager.current
    val uriHandler = LocalUriHandler.current
    val enterpriseConfigManager = LocalEnterpriseConfigManager.current
    val i18n = LocalI18n.current
    val isAds = LocalWideMode.current
    val isTestingEnvironment = LocalTestingEnvironment.current
    // The config, auth state and active account are collected as Compose state, so the enterprise
    // row recomposes whenever the account provider or config manager emits.
    val config by enterpriseConfigManager.config.collectAsState()
    val enterpriseAccountProvider = accountManager.enterprise
    val managedAccountState = enterpriseAccountProvider.authState.collectAsState()
    val activeAccount = enterpriseAccountProvider.activeAccount.collectAsState()
    val navigator = LocalNavigator.current
    // The current screen is read here once and passed down to MainHeaderContent.
    val navState by navigator.current.collectAsState()

    Column(
        modifier = modifier.fillMaxWidth().padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The logo stays at its own width, while the weighted Row takes the rest of the width and
        // pushes the header content to the end.
        HorizontalZebra(
            hSpace = 1.unit,
            modifier = Modifier.fillMaxWidth().padding(DefaultMainHeaderInnerPadding),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppLogoImage()
            Row(
                modifier = Modifier.weight(1F),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Forces full content alpha so the header content does not inherit a dimmed alpha
                // from an enclosing provider.
                CompositionLocalProvider(LocalContentAlpha provides 1f) {
                    MainHeaderContent(
                        providerSelectorViewModel = providerSelectorViewModel,
                        selfUpdateViewModel = selfUpdateViewModel,
                        isAds = isAds,
                        isTestingEnvironment = isTestingEnvironment,
                        i18n = i18n,
                        navState = navState,
                    )
                }
            }

        }
        // Every Text inside the enterprise row defaults to body3 in the secondary text colour,
        // unless it sets its own style.
        CompositionLocalProvider(
            LocalTextStyle provides MaterialTheme.typography.body3.copy(color = CrystalPalette.General.secondaryText.current)
        ) {
            // FlowRow lets the enterprise items wrap onto more lines, and heightIn keeps at least
            // 2 units of height even when nothing is shown. The start padding indents the row.
            FlowRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 2.unit)
                    .padding(start = 50.dp),
                horizontalArrangement = Arrangement.spacedBy(1.unit),
            ) {
                // State objects are unwrapped with .value here, so this call is recomposed when
                // the account or auth state changes.
                MainHeaderEnterpriseContent(
                    config = config,
                    activeAccount = activeAccount.value,
                    i18n = i18n,
                    managedAccountState = managedAccountState.value,
                    uriHandler = uriHandler,
                    enterpriseAccountProvider = enterpriseAccountProvider
                )
            }
        }
    }
}

@Composable
private fun AppLogoImage(
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultAppLogoPadding,
) {
    // Wraps the logo in a padded horizontal row.
    HorizontalZebra(
        hSpace = 1.5.unit,
        modifier = modifier.padding(padding),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            image = GenericImages.icon,
            contentDescription = "App logo",
        )
    }
}

@Composable
internal fun ProvidersSelector(viewModel: ProviderSelectorViewModel) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // The menu list is rebuilt from scratch on every recomposition, so it always matches the
    // current provider list.
    val menuItems = mutableListOf<MenuItem>()

    // Remembered so the open or closed state survives recomposition. Menu and SelectAnchor share
    // the same state object.
    val expanded = remember { mutableStateOf(false) }
    val providers = sortProviders(viewModel.state.collectAsState().value)
    val navState = navigator.current.collectAsState().value

    // Chooses what the anchor shows. Recents shows no provider. A remote screen shows the provider
    // whose id matches, or the first provider if none matches. Any other screen shows the first
    // provider, which is null when the list is empty.
    val selectedProvider = when (navState) {
        is Screen.Recents -> null
        is Screen.RemoteScreen -> {
            providers.allProviders.firstOrNull { it.id == navState.providerId } ?: providers.allProviders.firstOrNull()
        }

        else -> providers.allProviders.firstOrNull()
    }

    // One slot per bundled provider, in sorted order, holding Alt+1, Alt+2 and so on. When
    // InputKey.fromNumber gives null, that slot stays null, so index i still lines up with
    // bundledProviders[i]. An empty bundled list gives an empty range and no hotkeys.
    val bundledProvidersHotkeys = buildList<Hotkey?> {
        for (i in 1..providers.bundledProviders.size) {
            val key = InputKey.fromNumber(i)
            add(key?.let { Hotkey(modifier = InputKey.alt, key = it) })
        }
    }

    // Recents has no real provider, so it uses the synthetic id "recents", which
    // handleProvidersMenuClick maps to Screen.Recents.
    menuItems.add(MenuItem(
        onClick = { -> handleProvidersMenuClick(navigator, DevEnvironmentProviderId("recents")) },
        icon = { RecentsMenuItem() },
        text = i18n.tr("Recents"),
    ))

    menuItems.add(MenuSeparator())

    // Only bundled providers show a hotkey. The hotkey is looked up by the same index used to
    // build bundledProvidersHotkeys.
    providers.bundledProviders.forEachIndexed { i, provider ->
        menuItems.add(MenuItem(
            onClick = { -> handleProvidersMenuClick(navigator, provider.id) },
            icon = { ProvidersListItemWithHotkey(provider, ProviderUpdateNotification.InlineIcon, bundledProvidersHotkeys[i]) },
            text = provider.name
        ))
    }

    if (providers.externalProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())
        providers.externalProviders.forEach { provider ->
            menuItems.add(MenuItem(
                onClick = { -> handleProvidersMenuClick(navigator, provider.id) },
                icon = { ProvidersListItem(provider, ProviderUpdateNotification.InlineIcon) },
                text = provider.name
            ))
        }
    }

    if (providers.allProviders.isNotEmpty()) {
        menuItems.add(MenuSeparator())
    }

    // When any provider has an update, both the Manage plugins item and the selector anchor
    // receive the flag and can show an update marker.
    val hasAnySelfUpdate = providers.allProviders.any { it.updateAvailable }
    val manageProvidersText = i18n.tr("Manage plugins…")

    menuItems.add(MenuItem(
        onClick = { -> navigator.navigate(Screen.GatewayPlugins) },
        icon = {
            if (hasAnySelfUpdate)
                MenuItemTextWithIcon(manageProvidersText, icon = { modifier -> ProviderListItemUpdateIcon(modifier) })
            else
                Text(manageProvidersText)
        },
        text = manageProvidersText,
    ))

    Menu(items = menuItems, expanded = expanded) {
        SelectAnchor(expanded.value) {
            ProvidersSelectorAnchor(selectedProvider, hasAnySelfUpdate)
        }
    }

    // Registers the Alt+number shortcuts shown in the menu, so they work while the menu is closed.
    // Providers whose hotkey slot is null are skipped.
    DisposableShortcutSubscription(providers.bundledProviders) {
        providers.bundledProviders.forEachIndexed { i, provider ->
            val hotkey = bundledProvidersHotkeys[i] ?: return@forEachIndexed
            addShortcut(hotkey, true) { handleProvidersMenuClick(navigator, provider.id) }
        }
    }
}


@Composable
private fun MenuItemTextWithIcon(
    text: String,
    modifier: Modifier = Modifier,
    icon: @Composable (Modifier) -> Unit
) {
    TaggedText(
        text = "${text}  [icon]item-icon[/icon]",
        modifier = modifier,
        tagSubstitutions = mapOf(
            "item-icon" to @Composable { iconModifier: Modifier -> icon(iconModifier) }
        )
    )
}

/**
 * Composable that displays an enterprise authentication warning message with a [Log in] link.
 *
 * @param actualConfig The TBE machine config providing the company name and used to start the login
 * @param modifier Optional modifier for customizing the component layout
 */
@Composable
internal fun EnterpriseAuthenticationWarning(
    actualConfig: TbeMachineConfig,
    modifier: Modifier = Modifier
) {
    // The login link does not take an account provider as a parameter; it is resolved from the
    // composition locals.
    val accountManager = LocalAccountManager.current
    val enterpriseAccountProvider = accountManager.enterprise
    val i18n = LocalI18n.current
    val uriHandler = LocalUriHandler.current

    TooltipArea(
        tooltip = i18n.tr(
            text = "Log in to use IDEs, plugins, and configurations approved by {{companyName}}",
            "companyName" to actualConfig.companyName
        )
    ) {
        // When the link is clicked, initiateLogin builds a URI from the machine config, and the
        // platform URI handler opens it. The clicked link's argument is ignored because the text
        // holds only one link. The test tag lets UI tests find this element.
        TaggedText(
            text = "[icon]warning[/icon] [url]Log in[/url]",
            modifier = modifier.testTag("LOGIN_BUTTON"),
            onLinkClick = { _ ->
                uriHandler.openUri(enterpriseAccountProvider.initiateLogin(actualConfig))
            },
            tagSubstitutions = mapOf("warning" to @Composable { iconModifier: Modifier -> EnterpriseAuthenticationWarningIcon(iconModifier) })
        )
    }
}

@Composable
internal fun RecentsMenuItem() {
    val i18n = LocalI18n.current
    ProvidersMenuItem(
        text = i18n.tr("Recents"),
        icon = GenericImageKeys.running
    )
}

@Composable
private fun ProvidersMenuItem(
    text: String,
    icon: ImageKey,
    modifier: Modifier = Modifier,
) {
    // Both children align by baseline, so the icon sits on the text's baseline rather than being
    // vertically centred.
    HorizontalZebra(hSpace = 1.unit, modifier = modifier) {
        alignedByBaseline {
            ProvidersMenuItemIcon(icon)
        }
        Text(text = text, modifier = Modifier.alignByBaseline())
    }
}

@Composable
internal fun ProviderListItemUpdateIcon(modifier: Modifier = Modifier) {
    Icon(
        icon = GenericImageKeys.update,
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
    forceUpdateNotification: Boolean = false,
) {
    val isUpdateAvailable = provider.updateAvailable || forceUpdateNotification
    HorizontalZebra(hSpace = 1.unit, modifier = modifier) {
        alignedByBaseline {
            ProvidersListItemIconContent(isUpdateAvailable, updateNotificationType, provider)
        }
        if (isUpdateAvailable && updateNotificationType == ProviderUpdateNotification.InlineIcon) {
            MenuItemTextWithIcon(provider.name, Modifier.alignByBaseline()) { iconModifier ->
                ProviderListItemUpdateIcon(iconModifier)
            }
        } else {
            Text(text = provider.name, modifier = Modifier.alignByBaseline())
        }
    }
}

@Composable
private fun ProvidersListItemWithHotkey(
    provider: ProviderSelectorViewState,
    notificationType: ProviderUpdateNotification,
    hotkey: Hotkey?,
    modifier: Modifier = Modifier,
) {
    // Wraps a provider row so that its hotkey, when not null, is shown beside it.
    MenuItemWithHotkey(hotkey) {
        ProvidersListItem(provider, notificationType, modifier)
    }
}

@Composable
private fun ProvidersListItemIcon(provider: ProviderSelectorViewState, imageSize: Dp = 2.unit) {
    val icon = provider.icon
    if (icon !== null) {
        Image(
            image = icon,
            contentDescription = null,
            modifier = Modifier.size(imageSize),
            colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
        )
    } else {
        Avatar(provider.name, imageSize = imageSize, colorsKey = provider.id, shape = MaterialTheme.shapes.small)
    }
}

/**
 * Rank for bundled providers: the position in wellKnownProviderOrder, so local is 0 and ssh is 1.
 * Ids not in that list get Int.MAX_VALUE.
 */
private fun getSortKey(provider: ProviderSelectorViewState): Int {
    val wellKnownProviderIndex = wellKnownProviderOrder.indexOf(provider.id.value)
    return if (wellKnownProviderIndex != -1) {
        wellKnownProviderIndex
    } else {
        // Put all unknown raw providers at end with alphabetical order
        Int.MAX_VALUE
    }
}

/**
 * Splits providers by isBundled. Bundled ones are sorted by well-known rank, then by name. For
 * example, bundled ids foo, ssh and local get keys MAX, 1 and 0, giving the order local, ssh, foo.
 * Two unknown ids tie at MAX and are then ordered by name. External providers are sorted only by
 * name.
 */
private fun sortProviders(providers: List<ProviderSelectorViewState>): Providers {
    val (bundledProviders, externalProviders) = providers.partition { it.isBundled }

    val sortedBundledProviders = bundledProviders.sortedWith(
        compareBy<ProviderSelectorViewState> { getSortKey(it) }
            .thenBy { it.name }
    )

    val sortedExternalProviders = externalProviders.sortedBy { it.name }

    return Providers(
        bundledProviders = sortedBundledProviders,
        externalProviders = sortedExternalProviders
    )
}

/**
 * Maps a menu selection to a screen. "local" goes to Screen.Main, the synthetic "recents" goes to
 * Screen.Recents, and every other id goes to Screen.GatewayProvider for that id. Clicks, shortcuts
 * and the Recents item all route through here.
 */
private fun handleProvidersMenuClick(navigator: Navigator, id: DevEnvironmentProviderId) {
    when (id.value) {
        "local" -> Screen.Main
        "recents" -> Screen.Recents
        else -> Screen.GatewayProvider(providerId = id)
    }.let { navigator.navigate(it) }
}
