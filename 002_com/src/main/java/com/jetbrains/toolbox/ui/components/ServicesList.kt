/*
 * Renders the services tab. Connected service instances go in an accordion, and service generators
 * with no instance yet go in a collapsible "Available" group, both narrowed by a text filter.
 * ServicesList reads the instance list and stored settings as Compose state and keeps two pieces
 * of dialog state: the instance waiting for disconnect confirmation, and whether the Space sign-in
 * dialog is open. Item composables only report requests upward through callbacks. ServicesList
 * then sets that dialog state or forwards the request to the caller. GatewayAwareServicesList
 * picks gateway or plain paddings around the same list.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import org.jetbrains.crystal.layout.CollapsibleColumn as GatewayAwareCollapsibleColumn
import com.jetbrains.toolbox.ui.components.gateway.Island
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.OnboardingViewModel
import com.jetbrains.toolbox.viewmodel.projects.SpaceInstanceViewState
import com.jetbrains.toolbox.viewmodel.projects.SpaceRepositoryViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.DefaultTabHeight
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SECONDARY_TEXT_COLOR
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink as externalLink
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.layout.DEFAULT_BLINKER_SIZE

/**
 * Built once at top level and shared by every ConnectedSpaceItem title. The Space logomark fills
 * whatever box the title icon slot gives it.
 */
private val titleSpaceIconContent = getTitleIconContent {
    Image(
        painter = painterResource("Space_Logomark_palette_blue.svg"), null, Modifier.fillMaxSize()
    )
}

/**
 * Under gateway integration, the list sits inside an Island with zero outer padding and gets a
 * one-unit column padding plus the gateway item padding. Otherwise ServicesList keeps its own
 * defaults: no horizontal padding, blinker-sized vertical padding and DefaultItemContentPadding.
 */
@Composable
fun GatewayAwareServicesList(
    onboardingViewModel: OnboardingViewModel,
    filter: String = "",
    spaceProjects: Map<SpaceInstanceViewState, List<SpaceRepositoryViewState>>,
    onBrowseSpaceProjectsRequest: (String) -> Unit = {}
) {
    if (LocalGatewayIntegration.current) {
        Island(
            contentPadding = PaddingValues(0.dp, 0.dp),
            content = {
                ServicesList(
                    onboardingViewModel,
                    filter,
                    spaceProjects,
                    scrollableColumnPaddings = PaddingValues(1.unit),
                    itemContentPadding = DefaultGatewayItemContentPadding,
                    onBrowseSpaceProjectsRequest = onBrowseSpaceProjectsRequest
                )
            })
    } else {
        ServicesList(
            onboardingViewModel,
            filter,
            spaceProjects,
            onBrowseSpaceProjectsRequest = onBrowseSpaceProjectsRequest
        )
    }
}

/**
 * Storage and service instances are collected as state, so any emission recomposes the whole list.
 * Connected entries are the instances matching the filter. Available entries are generators that
 * no instance points back to, matched with the filter and i18n. If both lists come out empty, only
 * the empty message is drawn and the function returns early, so neither dialog can show in that
 * state.
 */
@Composable
fun ServicesList(
    onboardingViewModel: OnboardingViewModel,
    filter: String = "",
    spaceProjects: Map<SpaceInstanceViewState, List<SpaceRepositoryViewState>>,
    scrollableColumnPaddings: PaddingValues = PaddingValues(0.unit, DEFAULT_BLINKER_SIZE),
    itemContentPadding: PaddingValues = DefaultItemContentPadding,
    onBrowseSpaceProjectsRequest: (String) -> Unit = {}
) {
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    val storage by storageManager.storage.collectAsState()
    val serviceInstances by serviceManager.serviceInstances.collectAsState()
    val localScope = rememberCoroutineScope()

    // Null means no confirmation dialog. A non-null value is the instance the dialog asks about,
    // and it is cleared on both confirm and cancel.
    var disconnectServiceDialogState by rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    var connectServiceDialogState by rememberSaveable { mutableStateOf(false) }
    // Keyed on filter, so this value only resets when the filter text changes, not when
    // storage.displayAvailableServices changes. For example, typing "da" forces the group open
    // even if the user had collapsed it. Clearing the filter back to empty restores the stored
    // preference.
    var availableServicesExpandedState by remember(filter) { mutableStateOf(filter.isNotEmpty() || storage.displayAvailableServices) }

    val provider = LocalAccountManager.current.space
    // Uses the unfiltered instance list. The accordion therefore stays expanded while any instance
    // exists, even when the filter hides every connected entry.
    val displayConnectedGroup = serviceInstances.isNotEmpty()
    val connectedServices = serviceInstances.filter { it.matches(filter) }
    // Parent matching uses reference identity (===). A generator is hidden only when some
    // instance's parent is that exact generator object, not merely an equal one.
    val disconnectedServices =
        serviceManager.serviceGenerators
            .filterNot { parent -> serviceInstances.any { child -> child.parent === parent } }
            .filter { it.matches(filter, i18n) }

    // For example, a filter that matches no instance name and no generator lands here.
    if (connectedServices.isEmpty() && disconnectedServices.isEmpty()) {
        NoServicesMessage()
        return
    }

    // Only Space instances need the lookup. The map is keyed by domain, so instances sharing a
    // domain share one entry. For example, if spaceProjects maps a state with that domain to an
    // empty list, and no other key has the domain, the entry is false.
    val spaceInstances = connectedServices.filterIsInstance<SpaceServiceInstance>()
    // Whether each connected Space instance has any repositories to browse
    val spaceProjectsAvailabilityByInstanceDomain =
        spaceInstances.associate { it.domain to spaceProjects.any { project -> project.key.domain == it.domain && project.value.isNotEmpty() } }

    // Both groups share one scrollable column, so they scroll together.
    ScrollableColumn(
        modifier = Modifier.fillMaxSize(),
        paddings = scrollableColumnPaddings
    ) {
        // The when is a statement, so connected instances other than Datalore and Space produce no
        // row. A domain missing from the availability map falls back to false. Disconnect requests
        // from either item type store the instance, which opens the confirmation dialog below.
        AccordionSwitch(
            expanded = displayConnectedGroup,
            content = {
                connectedServices.forEach { instance ->
                    when (instance) {
                        is DataloreServiceInstance -> ConnectedDataloreItem(
                            instance = instance,
                            contentPadding = itemContentPadding,
                            onRunRequest = { launcher: Launcher?, generator: UIGenerator -> },
                            onDisconnectRequest = { disconnectServiceDialogState = instance },
                        )
                        is SpaceServiceInstance -> ConnectedSpaceItem(
                            instance = instance,
                            onboardingViewModel = onboardingViewModel,
                            projectsAvailable = spaceProjectsAvailabilityByInstanceDomain[instance.domain] ?: false,
                            principalLauncher = Launcher.Browser,
                            suppressOnboarding = false,
                            contentPadding = itemContentPadding,
                            onRunRequest = { launcher: Launcher?, generator: UIGenerator -> },
                            onAddAnotherInstanceRequest = { connectServiceDialogState = true },
                            onDisconnectRequest = { disconnectServiceDialogState = instance },
                            onBrowseProjectsRequest = { onBrowseSpaceProjectsRequest(instance.domain) }
                        )
                    }
                }
            }
        )
        // The whole Available group is omitted when nothing is left to connect. Clicking the
        // header flips the local expansion and launches storageManager.refresh() in the
        // composition's coroutine scope. The click itself writes nothing to storage here.
        if (disconnectedServices.isNotEmpty()) {
            GatewayAwareCollapsibleColumn(
                title = i18n.tr("Available"),
                onClick =
                { availableServicesExpandedState = !availableServicesExpandedState; localScope.launch { storageManager.refresh() } },
                expanded = availableServicesExpandedState
            ) {
                // One entry per remaining generator, using the same item padding as the connected
                // rows.
                disconnectedServices.forEach { serviceGenerator ->
                    ItemMenuEntry(serviceGenerator, itemContentPadding, navigator, i18n)
                }
            }
        }
    }
    // The Triple destructures in the order dialog title, confirm button text, confirm title.
    // Services whose generator requiresLogin get sign-out wording, and all others get removal
    // wording. The instance name fills the {{service}} placeholder.
    disconnectServiceDialogState?.let { instance ->
        val (title, actionTitle, confirmTitle) = if (instance.parent.requiresLogin) {
            Triple(
                i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to instance.name),
                i18n.tr("Sign out"),
                i18n.tr("Confirm Signing Out")
            )
        } else {
            Triple(
                i18n.tr("Are you sure you want to remove {{service}}?", "service" to instance.name),
                i18n.tr("Remove"),
                i18n.tr("Confirm Removal")
            )
        }
        // On confirm, disconnect is launched and the dialog closes at once, without waiting for it
        // to finish. The row disappears only once the serviceInstances flow emits a list without
        // that instance.
        GatewayAwareDialog(
            title = title,
            confirmText = actionTitle,
            onConfirm = {
                localScope.launch {
                    serviceManager.disconnect(instance)
                }
                disconnectServiceDialogState = null
            },
            onCancel = { disconnectServiceDialogState = null },
            confirmTitle = confirmTitle,
            cancelText = i18n.tr("Cancel")
        )
    }

    // Login and register choices are logged as servicesActions counters tagged with the services
    // tab as source and "Space" as service, along with the generator the dialog reports. Cancel
    // closes the dialog and calls cancelLogin on the Space account provider.
    if (connectServiceDialogState) {
        SignInToSpaceDialog(
            onLogin = { eventGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                    action = UIAction.LOGIN
                    generator = eventGenerator
                    source = UISource.SERVICE_TAB
                    service = "Space"
                }
            },
            onRegister = { eventGenerator ->
                statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
                    action = UIAction.REGISTER
                    generator = eventGenerator
                    source = UISource.SERVICE_TAB
                    service = "Space"
                }
            },
            onCancel = {
                connectServiceDialogState = false
                provider.cancelLogin()
            }
        )
    }
}

/**
 * Fills the available space and centres its text. The bottom padding of DefaultTabHeight moves the
 * visual centre up by half that height.
 */
@Composable
private fun NoServicesMessage() {
    Column(
        Modifier.fillMaxSize().padding(bottom = DefaultTabHeight),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val i18n = LocalI18n.current
        // Takes the gateway secondary colour under gateway integration, otherwise the crystal
        // secondary colour.
        Text(
            i18n.tr("No services found"),
            color = if (LocalGatewayIntegration.current) GATEWAY_SECONDARY_TEXT_COLOR.current else SECONDARY_TEXT_COLOR.current,
            style = MaterialTheme.typography.subtitle1
        )
    }
}

/**
 * Clicking the row asks to run principalLauncher with the MOUSE generator. The menu reads the
 * parent service info as state, so name changes there recompose the menu. Browse requests from the
 * menu always pass false, while the onboarding callout passes its own flag.
 */
@Composable
private fun ConnectedSpaceItem(
    instance: SpaceServiceInstance,
    onboardingViewModel: OnboardingViewModel,
    projectsAvailable: Boolean,
    principalLauncher: Launcher,
    suppressOnboarding: Boolean,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    onRunRequest: (Launcher?, UIGenerator) -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
    onBrowseProjectsRequest: (Boolean) -> Unit
) {
    val i18n = LocalI18n.current

    LargeItem(
        onClick = { onRunRequest(principalLauncher, UIGenerator.MOUSE) },
        contentPadding = contentPadding,
        title = {
            ItemTitle(
                instance.name,
                gatewayAware = true,
                iconDescription = i18n.tr("{{service}} logo", "service" to "Space"),
                iconDisplay = titleSpaceIconContent
            )
        },
        menu = {
            ConnectedSpaceMenu(
                instance.parent.info.collectAsState().value, onRunRequest,
                { onBrowseProjectsRequest(false) },
                onAddAnotherInstanceRequest,
                onDisconnectRequest
            )
        },
        icon = { size ->
            val logoUrl = instance.logo
            Box(contentAlignment = Alignment.TopStart) {
                // With no logo, an Avatar is drawn from the instance name and URL. Otherwise the
                // logo string is decoded as a data URL image sized to the icon slot.
                if (logoUrl == null) {
                    Avatar(
                        instance.name,
                        url = instance.instanceUrl,
                        size = size
                    )
                } else {
                    ImageFromDataUrl(
                        logoUrl,
                        i18n.tr("{{organizationName}} logo", "organizationName" to instance.name),
                        modifier = Modifier.size(size)
                    )
                }
                // Drawn in the same TopStart box, so the callout overlays the logo corner. It is
                // told whether projects are available and whether the principal launcher is the
                // browser.
                if (!suppressOnboarding) {
                    SpaceConnectedCallout(
                        onboardingViewModel,
                        projectsAvailable,
                        principalLauncher == Launcher.Browser,
                        { inBrowser -> onBrowseProjectsRequest(inBrowser) }
                    )
                }
            }
        },
        subtitle = {
            TextWithLinkIcon(instance.domain)
        }
    )
}

/**
 * Name and icon come from the parent generator's info state, not from the instance. Only the
 * subtitle domain is instance-specific. Row clicks always ask for the Browser launcher.
 */
@Composable
private fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    onRunRequest: (Launcher?, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit
) {
    // Collected once here and handed to both the title and the menu, so they recompose together
    // when the info changes.
    val info = instance.parent.info.collectAsState().value
    val i18n = LocalI18n.current

    LargeItem(
        onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
        contentPadding = contentPadding,
        title = { ItemTitle(info.name) },
        menu = {
            ConnectedDataloreMenu(
                info, onRunRequest,
                onDisconnectRequest
            )
        },
        icon = {
            ImageFromDataUrl(
                info.icon, i18n.tr("{{service}} logo", "service" to info.name),
                modifier = Modifier.size(it)
            )
        },
        subtitle = {
            TextWithLinkIcon(instance.domain)
        }
    )
}

/**
 * The text gets a tagged marker appended. For example, "x" becomes "x [icon]link-icon[/icon]", and
 * TaggedText replaces the marker with the inline content stored under the same "link-icon" key.
 * Renaming one side without the other would break the icon. The hand cursor applies over the whole
 * text.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
    TaggedText(
        "$text [icon]link-icon[/icon]",
        Modifier.cursor(PointerIcon.Hand),
        inlineContent = mapOf(
            "link-icon" to @Composable {
                Image(
                    painter = painterResource("externalLink.svg"),
                    contentDescription = "",
                    modifier = Modifier.fillMaxSize()
                )
            }
        ),
    )
}

/**
 * Menu order is open in browser, About, a delimiter, then Remove. About navigates to the
 * ServiceOverview screen for the service id.
 */
@Composable
private fun ConnectedDataloreMenu(
    service: Service,
    onRunRequest: (Launcher?, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        MenuItem(
            onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
            label = i18n.tr("Open in browser")
        ) {
            // Label, a quarter-unit gap, then a two-unit external-link icon, top-aligned in one
            // row.
            Row(verticalAlignment = Alignment.Top) {
                Text(i18n.tr("Open in browser"))
                Spacer(Modifier.width(0.25.unit))
                Icon(CrystalIcon.externalLink, null, Modifier.size(2.unit))
            }
        },
        MenuItem(
            i18n.tr("About {{service}}", "service" to service.name),
            onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }),
        MenuDelimiter(),
        MenuItem(
            onClick = onDisconnectRequest,
            label = i18n.tr("Remove\u2026")
        ) {
            // The remove entry is drawn in the theme's error colour to set it apart as
            // destructive.
            Text(i18n.tr("Remove\u2026"), color = MaterialTheme.colors.error)
        })
    // The menu's label fills {{service}} with the service name.
    ItemMenu(i18n.tr("{{service}} service actions", "service" to service.name), items)
}

/**
 * Same open-in-browser and About entries as the Datalore menu, with Browse projects and
 * sign-in-to-another-instance added before them. The closing sign-out entry is marked through the
 * danger flag and dangerLabel rather than custom coloured content.
 */
@Composable
private fun ConnectedSpaceMenu(
    service: Service,
    onRunRequest: (Launcher?, UIGenerator) -> Unit,
    onBrowseProjectsRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        MenuItem(
            onClick = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
            label = i18n.tr("Open in browser")
        ) {
            // Same layout as the Datalore menu entry: label, quarter-unit gap, two-unit icon.
            Row(verticalAlignment = Alignment.Top) {
                Text(i18n.tr("Open in browser"))
                Spacer(Modifier.width(0.25.unit))
                Icon(CrystalIcon.externalLink, null, Modifier.size(2.unit))
            }
        },
        MenuItem(
            i18n.tr("Browse projects"),
            onClick = onBrowseProjectsRequest
        ),
        MenuItem(
            i18n.tr("Sign in to another {{service}} instance\u2026", "service" to service.name),
            onClick = onAddAnotherInstanceRequest
        ),
        MenuItem(
            i18n.tr("About {{service}}", "service" to service.name),
            onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }),
        MenuDelimiter(),
        MenuItem(
            i18n.tr("Sign out\u2026"),
            onClick = onDisconnectRequest,
            danger = true,
            dangerLabel = i18n.tr("Sign out\u2026")
        )
    )
    // The label pattern matches the other menus, with the service name filling the placeholder.
    ItemMenu(i18n.tr("{{service}} service actions", "service" to service.name), items)
}

/**
 * A single About entry that navigates to the service's overview screen.
 */
@Composable
private fun DisconnectedServiceMenu(service: Service) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        MenuItem(
            i18n.tr("About"),
            onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) })
    )
    // Labelled the same way as the connected menus.
    ItemMenu(i18n.tr("{{service}} service actions", "service" to service.name), items)
}
