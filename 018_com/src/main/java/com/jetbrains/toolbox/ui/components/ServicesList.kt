/*
 * Renders the services tab: a group of connected service instances followed by a collapsible
 * "Available" group of service generators that have no instance yet, both narrowed by a filter
 * string. ServicesList reads instances, generators, storage and i18n from composition locals and
 * draws each connected instance with ConnectedDataloreItem or ConnectedSpaceItem. Row callbacks
 * write to two pieces of saveable state, which in turn show either a remove or sign-out
 * confirmation dialog or a Space sign-in dialog. Each connected row keeps its own context-menu
 * state, and the menu composables turn their items into callbacks or navigation to the service
 * overview screen.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.projects.titleSpaceIconContent
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.DefaultScrollablePadding as defaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Entry composable of the tab. The filter narrows both groups and also decides whether the
 * Available group starts expanded. In the code shown, onBrowseSpaceProjectsRequest is only ever
 * called with an empty string.
 */
@Composable
fun ServicesList(
    filter: String = "",
    scrollableColumnPaddings: PaddingValues = defaultScrollablePadding,
    itemContentPadding: PaddingValues = DefaultGatewayItemContentPadding,
    onBrowseSpaceProjectsRequest: (filter: String) -> Unit = {},
) {
    val statisticsManager = LocalStatisticsManager.current
    val links = LocalUriHandler.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Collecting both flows as state makes the whole list recompose whenever storage settings or
    // the set of connected instances change.
    val storage by storageManager.storage.collectAsState()
    val serviceInstances by serviceManager.serviceInstances.collectAsState()
    val coroutineScope = rememberCoroutineScope()
    // A non-null value means the confirmation dialog for that instance is on screen. Row menus set
    // it, and both OK and Cancel reset it to null.
    val disconnectServiceDialogState = rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    // True while the Space sign-in dialog is shown. The "sign in to another instance" menu item
    // sets it, and closing the dialog clears it.
    val connectServiceDialogState = rememberSaveable { mutableStateOf<Boolean>(false) }

    // Keyed on filter, so this state is rebuilt from scratch each time the filter text changes.
    // Any non-empty filter forces the group open so matches are visible; otherwise the stored
    // preference decides. Example: with displayAvailableServices false, an empty filter gives
    // collapsed, and typing "d" gives expanded.
    val availableServicesExpandedState = remember(filter) {
        mutableStateOf(filter.isNotEmpty() || storage.displayAvailableServices)
    }

    val accountManager = LocalAccountManager.current
    val spaceAccountProvider = accountManager.space

    // Computed from the unfiltered list, so it stays true even when the filter hides every
    // connected instance.
    val displayConnectedGroup = serviceInstances.isNotEmpty()
    val connectedServices = serviceInstances.filter { it.matches(filter) }

    // A generator counts as available only when no connected instance has it as parent, compared
    // by reference identity. A generator with even one instance therefore leaves the Available
    // group; the rest are then matched against the filter with localized text.
    val availableServices: List<ServiceGenerator> = serviceManager.serviceGenerators
        .filter { service -> serviceInstances.none { it.parent === service } }
        .filter { it.matches(filter, i18n) }

    // The empty state appears only when both filtered lists are empty. Returning here also skips
    // the dialog blocks at the end of this function for that composition.
    if (connectedServices.isEmpty() && availableServices.isEmpty()) {
        NoContent(text = i18n.tr("No services found"))
        return
    }

    ScrollableColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = scrollableColumnPaddings
    ) {
        AccordionSwitch(
            displayGroup = displayConnectedGroup
        ) {
            // Shared by every connected row. It logs a RUN counter tagged with the services-tab
            // source and the caller's launcher and generator, and only then opens the URL through
            // the platform URI handler.
            fun onRunRequest(url: String, launcher: Launcher, generator: UIGenerator) {
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                    action = UIAction.RUN
                    this.generator = generator
                    this.source = UISource.SERVICE_TAB
                    this.launcher = launcher
                }
                links.openUri(url)
            }

            // The when has no else branch, so an instance of any other subtype produces no row.
            for (instance in connectedServices) {
                when (instance) {
                    is DataloreServiceInstance -> {
                        ConnectedDataloreItem(
                            instance = instance,
                            contentPadding = itemContentPadding,
                            onRunRequest = { launcher, generator ->
                                onRunRequest("https://${instance.domain}", launcher, generator)
                            },
                            onDisconnectRequest = { disconnectServiceDialogState.value = instance }
                        )
                    }

                    is SpaceServiceInstance -> {
                        // Space rows open instanceUrl as given, and the browser is their principal
                        // launcher. Browse-projects ignores the userScope flag and always passes
                        // an empty filter upward.
                        ConnectedSpaceItem(
                            instance = instance,
                            principalLauncher = Launcher.Browser,
                            contentPadding = itemContentPadding,
                            onRunRequest = { launcher, generator ->
                                onRunRequest(instance.instanceUrl, launcher, generator)
                            },
                            onAddAnotherInstanceRequest = {
                                connectServiceDialogState.value = true
                            },
                            onDisconnectRequest = { disconnectServiceDialogState.value = instance },
                            onBrowseProjectsRequest = {
                                onBrowseSpaceProjectsRequest("")
                            }
                        )
                    }
                }
            }
        }

        // The whole Available section is omitted when no generator is left after the identity and
        // filter checks.
        if (availableServices.isNotEmpty()) {
            // The toggle flips only the local state and records the change in storage in the
            // background. Because the local state is keyed on filter, a later filter change
            // derives the expansion again from storage rather than from this flip.
            CollapsibleColumn(
                title = { Text(i18n.tr("Available")) },
                tooltip = i18n.tr("Available"),
                persistentExpansionState = availableServicesExpandedState.value,
                onToggle = {
                    availableServicesExpandedState.value = !availableServicesExpandedState.value
                    coroutineScope.launch {
                        // A suspend call, so it runs in the composition-bound scope; it is
                        // cancelled if the list leaves composition.
                        storageManager.logAvailableToggle()
                    }
                },
            ) {
                // Every generator row gets the same connect-dialog state, so any row can open the
                // one shared Space sign-in dialog.
                for (service in availableServices) {
                    ServiceGeneratorItem(
                        service = service,
                        navigator = navigator,
                        contentPadding = itemContentPadding,
                        i18n = i18n,
                        connectServiceDialogState = connectServiceDialogState,
                        statisticsManager = statisticsManager,
                        coroutineScope = coroutineScope,
                        serviceManager = serviceManager,
                    )
                }
            }
        }
    }

    // Shown while an instance is pending confirmation. The title says sign out for parents that
    // require login and remove otherwise.
    disconnectServiceDialogState.value?.let { instance ->
        val title = when {
            instance.parent.requiresLogin -> i18n.tr("Sign out")
            else -> i18n.tr("Remove")
        }

        // On OK, disconnecting and logging the removal run in that order inside one coroutine. The
        // state is cleared at once, so the dialog closes before the disconnect finishes.
        Dialog(
            title = title,
            onOk = { eventGenerator: EventGenerator ->
                coroutineScope.launch {
                    serviceManager.disconnect(instance)
                    statisticsManager.logServiceRemoved(instance, eventGenerator)
                }
                disconnectServiceDialogState.value = null
            },
            cancelLabel = i18n.tr("Cancel"),
            onCancel = { disconnectServiceDialogState.value = null },
        ) {
            // The body text follows the same requiresLogin choice as the title, so the wording
            // always matches.
            val text = when {
                instance.parent.requiresLogin -> i18n.tr(
                    "Are you sure you want to sign out of {{service}}?",
                    "service" to instance.name
                )

                else -> i18n.tr(
                    "Are you sure you want to remove {{service}}?",
                    "service" to instance.name
                )
            }
            Text(text = text)
        }
    }

    // Sign-in and sign-up clicks only log LOGIN or REGISTER counters for the Space service.
    // Closing the dialog hides it and cancels any login still pending on the Space account
    // provider.
    if (connectServiceDialogState.value) {
        val space = spaceAccountProvider
        SignInToSpaceDialog(
            onSignInClick = { eventGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                    action = UIAction.LOGIN
                    generator = eventGenerator
                    this.source = UISource.SERVICE_TAB
                    service = "Space"
                }
            },
            onSignUpClick = { eventGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                    action = UIAction.REGISTER
                    generator = eventGenerator
                    this.source = UISource.SERVICE_TAB
                    service = "Space"
                }
            },
            onCloseClick = {
                connectServiceDialogState.value = false
                space.cancelLogin()
            }
        )
    }
}

/**
 * Row for one Datalore instance. Name and icon come from the parent's info flow, so they update
 * when that info changes. A left click runs the instance in the browser with the mouse as event
 * generator.
 */
@Composable
internal fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {

    val service by instance.parent.info.collectAsState()
    val i18n = LocalI18n.current

    // Plain remember rather than saveable, so the menu starts closed whenever the row is
    // recreated. This same state object is handed to the row's menu, which reads and resets it.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // A right click opens the context menu
    val contextMenuModifier = Modifier.onClick(
        matcher = PointerMatcher.mouse(PointerButton.Secondary),
        onClick = { contextMenuExpandedState.value = true },
    )

    // Right clicks go to the modifier and left clicks to onClick, so each mouse button has its own
    // path.
    LargeItem(
        modifier = contextMenuModifier,
        onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
        contentPadding = contentPadding,
        title = {
            ItemTitle(title = service.name)
        },
        subtitle = { TextWithLinkIcon(instance.domain) },
        icon = { iconSize ->
            ImageFromDataUrl(
                dataUrl = service.icon,
                modifier = Modifier.size(iconSize),
                contentDescription = i18n.tr("{{service}} logo", "service" to service.name),
            )
        },
        action = {
            ConnectedDataloreMenu(
                service = service,
                onRunRequest = onRunRequest,
                onDisconnectRequest = onDisconnectRequest,
                contextExpandedState = contextMenuExpandedState,
            )
        },
    )
}

/**
 * Row for one Space instance. A left click runs it with the caller-chosen principal launcher,
 * while the menu's "Open in browser" item always uses the browser. The browse-projects menu item
 * always reports userScope as false.
 */
@Composable
internal fun ConnectedSpaceItem(
    instance: SpaceServiceInstance,
    principalLauncher: Launcher,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
    onBrowseProjectsRequest: (userScope: Boolean) -> Unit,
) {
    val i18n = LocalI18n.current

    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // A right click opens the context menu
    val contextMenuModifier = Modifier.onClick(
        matcher = PointerMatcher.mouse(PointerButton.Secondary),
        onClick = { contextMenuExpandedState.value = true },
    )

    // Unlike the Datalore row, the title uses the instance name, and the parent service info is
    // collected only inside the action slot, where the menu needs it.
    LargeItem(
        modifier = contextMenuModifier,
        onClick = { onRunRequest(principalLauncher, UIGenerator.MOUSE) },
        contentPadding = contentPadding,
        title = {
            ItemTitle(
                title = instance.name,
                hideOnHoverContent = titleSpaceIconContent,
                hideOnHoverContentDescription = i18n.tr("{{service}} logo", "service" to "Space"),
                showAdditionalIconOnHover = true
            )
        },
        subtitle = { TextWithLinkIcon(instance.domain) },
        icon = { iconSize ->
            val logo = instance.logo
            Box {
                // Without an organization logo, the icon falls back to an avatar drawn from the
                // instance name and URL at the same icon size.
                if (logo == null) {
                    Avatar(
                        user = instance.name,
                        serverUrl = instance.instanceUrl,
                        size = iconSize
                    )
                } else {
                    // The logo is taken as a data URL, and its description names the organization
                    // rather than the service.
                    ImageFromDataUrl(
                        dataUrl = logo,
                        modifier = Modifier.size(iconSize),
                        contentDescription = i18n.tr(
                            "{{organizationName}} logo",
                            "organizationName" to instance.name
                        ),
                    )
                }
            }
        },
        action = {
            ConnectedSpaceMenu(
                service = instance.parent.info.collectAsState().value,
                onRunRequest = onRunRequest,
                contextExpandedState = contextMenuExpandedState,
                onBrowseProjectsRequest = { onBrowseProjectsRequest(false) },
                onAddAnotherInstanceRequest = onAddAnotherInstanceRequest,
                onDisconnectRequest = onDisconnectRequest,
            )
        },
    )
}

/**
 * Shows text followed by an external-link icon. The bracketed tag in the string is swapped for the
 * composable registered under the same "link-icon" key, and a hand cursor marks it as clickable.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
    // The icon's content description is null, so screen readers get only the text.
    TaggedText(
        text = "$text [icon]link-icon[/icon]",
        modifier = Modifier.cursor(PointerIcon.Hand),
        tagMap = mapOf(
            "link-icon" to { modifier ->
                Icon(
                    CrystalIcon.ExternalLink,
                    contentDescription = null,
                    modifier = modifier
                )
            }
        ),
    )
}

/**
 * Context menu for a Datalore row: open in browser, about the service, a separator, then a remove
 * item drawn in the palette's red status color. Remove only calls onDisconnectRequest, which opens
 * the confirmation dialog rather than removing anything directly.
 */
@Composable
private fun ConnectedDataloreMenu(
    service: Service,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    ItemMenu(
        title = i18n.tr(
            "{{service}} service actions",
            "service" to service.name,
        ),
        items = listOf(
            MenuItem(
                onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
                label = i18n.tr("Open in browser"),
                content = {
                    Row {
                        Text(i18n.tr("Open in browser"))
                        // Keeps a small gap between the label and the external-link icon, and the
                        // icon is sized to match the text.
                        Spacer(Modifier.width(0.25.unit))
                        Icon(CrystalIcon.ExternalLink, null, Modifier.size(2.unit))
                    }
                },
            ),
            MenuItem(
                label = i18n.tr("About {{service}}", "service" to service.name),
                onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }
            ),
            MenuSeparator(),
            MenuItem(
                onClick = onDisconnectRequest,
                label = i18n.tr("Remove…"),
                content = {
                    Text(i18n.tr("Remove…"), color = CrystalPalette.Statuses.red.current)
                },
            ),
        ),
        expanded = contextExpandedState,
    )
}

/**
 * Context menu for a Space row. Its items, in order, are open in browser, browse projects, sign in
 * to another instance, about, a separator, then sign out. Sign out is flagged destructive instead
 * of colored by hand, and, as with Datalore, it only opens the confirmation dialog.
 */
@Composable
private fun ConnectedSpaceMenu(
    service: Service,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onBrowseProjectsRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The title is built from the parent service name, so every instance of the same service gets
    // the same menu title.
    ItemMenu(
        title = i18n.tr(
            "{{service}} service actions",
            "service" to service.name,
        ),
        items = listOf(
            MenuItem(
                onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
                label = i18n.tr("Open in browser"),
                content = {
                    Row {
                        Text(i18n.tr("Open in browser"))
                        Spacer(Modifier.width(0.25.unit))
                        Icon(CrystalIcon.ExternalLink, null, Modifier.size(2.unit))
                    }
                },
            ),
            MenuItem(
                label = i18n.tr("Browse projects"),
                onClick = onBrowseProjectsRequest
            ),
            MenuItem(
                label = i18n.tr("Sign in to another {{service}} instance…", "service" to service.name),
                onClick = onAddAnotherInstanceRequest
            ),
            MenuItem(
                label = i18n.tr("About {{service}}", "service" to service.name),
                onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }
            ),
            MenuSeparator(),
            MenuItem(
                label = i18n.tr("Sign out…"),
                onClick = onDisconnectRequest,
                isDestructive = true,
                description = i18n.tr("Sign out…")
            ),
        ),
        expanded = contextExpandedState,
    )
}

/**
 * Menu for a service with no connected instance, offering only About, which opens that service's
 * overview screen by id.
 */
@Composable
internal fun DisconnectedServiceMenu(
    service: Service,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // The title uses the same template as the connected menus.
    ItemMenu(
        title = i18n.tr(
            "{{service}} service actions",
            "service" to service.name,
        ),
        items = listOf(
            MenuItem(
                label = i18n.tr("About"),
                onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }
            )
        ),
        expanded = contextExpandedState,
    )
}
