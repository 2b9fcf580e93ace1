/*
 * Renders the services tab as one scrollable column. The first group holds the service instances
 * the user has already connected, and the second is a collapsible group of service generators that
 * have no instance yet; the filter text narrows both. ServicesList reads its managers from
 * composition locals, collects their state flows, and passes callbacks to ConnectedSpaceItem and
 * ConnectedDataloreItem, which build their menus through the menu helpers further down. Removing
 * an instance and signing in to another one go through two screen-level dialog states: item
 * callbacks only set those states, and the dialogs at the end of the column act on them and clear
 * them. Two flags are written back through the storage manager in coroutines: whether the
 * available group is open, and whether the Space onboarding was shown.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.InlineTextContent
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon

import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalProjectManager
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.MenuDelimiter
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.DefaultTabHeight as defaultTabHeight
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.icons.icon.Space
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn

/**
 * Builds the whole tab for the given filter text. If both groups end up empty, it shows
 * NoServicesMessage and returns before project state is collected. onBrowseSpaceProjectsRequest
 * receives the connected instance's name.
 */
@Composable
fun ServicesList(
    filter: String = "",
    onBrowseSpaceProjectsRequest: (organizationName: String) -> Unit = { }
) {
    val statisticsManager = LocalStatisticsManager.current
    val osIntegrationManager = LocalOsIntegration.current
    val projectManager = LocalProjectManager.current
    val navigator = LocalNavigator.current
    val storageManager = LocalStorageManager.current
    // Collected as Compose state, so any storage update recomposes the list with the new flags and
    // launcher.
    val storage by storageManager.storage.collectAsState()
    val serviceManager = LocalServiceManager.current
    val serviceInstances by serviceManager.serviceInstances.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the instance the user asked to remove; null means the confirmation dialog is hidden.
    val disconnectServiceDialogState = rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    // True while the sign-in dialog is shown. It is set from a Space item's menu and from clicking
    // an available service that requires login.
    val connectServiceDialogState = rememberSaveable { mutableStateOf(false) }
    // While filtering, the available group is always expanded
    val available = remember(filter) {
        mutableStateOf(filter.isNotEmpty() || storage.displayAvailableServices)
    }
    val accountManager = LocalAccountManager.current
    val spaceAccountProvider = accountManager.space
    val i18n = LocalI18n.current
    val connectedServices = serviceInstances.filter { it.matches(filter) }
    // A generator is offered as available only when no connected instance has it as its parent.
    // Once any instance of a generator exists, that generator leaves this group.
    val availableServices = serviceManager.serviceGenerators.filterNot { service ->
        serviceInstances.any { it.parent == service }
    }.filter { it.matches(filter, i18n) }

    // Both lists are already filtered, so a filter that matches nothing also lands here.
    if (connectedServices.isEmpty() && availableServices.isEmpty()) {
        NoServicesMessage()
        return
    }

    val projectModel by projectManager.state.collectAsState()

    val spaceServiceInstances = connectedServices.filterIsInstance<SpaceServiceInstance>()
    // Maps each Space domain to whether any remote project belongs to it. For example, with
    // domains a and b and remote projects only on a, the result is {a: true, b: false}. Duplicate
    // domains collapse to one key with the same value.
    val instanceToSpaceProjectsAvailable = spaceServiceInstances.associate { spaceInstance ->
        spaceInstance.domain to projectModel.remoteProjects.any { it.domain == spaceInstance.domain }
    }

    ScrollableColumn(modifier = Modifier.fillMaxSize()) {
        // Uses the unfiltered instance list. The group therefore defaults to expanded whenever any
        // instance exists, even if the filter hides every one of them.
        AccordionSwitch(
            defaultExpanded = serviceInstances.isNotEmpty()
        ) {
            // Only Space and Datalore instances get a row; an instance of any other type renders
            // nothing here.
            connectedServices.forEach { instance ->
                when (instance) {
                    is SpaceServiceInstance -> ConnectedSpaceItem(
                        instance = instance,
                        projectsAvailable = instanceToSpaceProjectsAvailable[instance.domain] ?: false,
                        principalLauncher = storage.spaceLauncher,
                        suppressOnboarding = storage.spaceOnboardingShown,
                        onRunRequest = { launcher, generator ->
                            scope.launch {
                                // Runs in the composition's coroutine scope, so a launch still in
                                // progress is cancelled if this list leaves composition.
                                instance.run(launcher, osIntegrationManager, statisticsManager, generator)
                            }
                        },
                        onAddAnotherInstanceRequest = { connectServiceDialogState.value = true },
                        onDisconnectRequest = { disconnectServiceDialogState.value = instance },
                        onBrowseProjectsRequest = { fromOnboarding ->
                            if (fromOnboarding) {
                                // The flag is written in a coroutine, so the browse callback below
                                // runs without waiting for the storage update to finish.
                                scope.launch {
                                    storageManager.updateStorage {
                                        spaceOnboardingShown = true
                                    }
                                }
                            }
                            onBrowseSpaceProjectsRequest(instance.name)
                        }
                    )
                    is DataloreServiceInstance -> ConnectedDataloreItem(
                        instance = instance,
                        onRunRequest = { launcher, generator ->
                            scope.launch {
                                instance.run(launcher, osIntegrationManager, statisticsManager, generator)
                            }
                        },
                        onDisconnectRequest = { disconnectServiceDialogState.value = instance }
                    )
                }
            }
        }

        if (availableServices.isNotEmpty()) {
            // The click flips the local state first, then persists it. The new value is copied
            // into expanded before launching, so the coroutine stores exactly what this click
            // chose.
            CollapsibleColumn(
                title = i18n.tr("Available"),
                onClick = {
                    available.value = !available.value
                    val expanded = available.value
                    scope.launch {
                        storageManager.updateStorage {
                            displayAvailableServices = expanded
                        }
                    }
                },
                expanded = available.value
            ) {
                availableServices.forEach { generator ->
                    val serviceInfo = generator.info.collectAsState().value
                    LargeItem(
                        title = {
                            ItemTitle(serviceInfo.name)
                        },
                        icon = { size ->
                            ImageFromDataUrl(
                                serviceInfo.icon,
                                i18n.tr("{{service}} logo", "service" to serviceInfo.name),
                                Modifier.size(size)
                            )
                        },
                        defaultOnClick = {
                            if (generator.requiresLogin) {
                                // Every generator that needs a login opens the same sign-in dialog
                                // below, which is SignInToSpaceDialog. Generators that need no
                                // login open their overview screen instead.
                                connectServiceDialogState.value = true
                            } else {
                                navigator.navigate(Screen.ServiceOverview(serviceInfo.id))
                            }
                        },
                        menu = {
                            DisconnectedServiceMenu(serviceInfo)
                        },
                        description = { }
                    )
                }
            }
        }

        // The dialog stays visible while the state is non-null. Its wording, button and title
        // switch between signing out and removing, based on whether the parent generator requires
        // login.
        disconnectServiceDialogState.value?.let { serviceToRemove ->
            val removalPromptMessage = if (serviceToRemove.parent.requiresLogin) {
                i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to serviceToRemove.name)
            } else {
                i18n.tr("Are you sure you want to remove {{service}}?", "service" to serviceToRemove.name)
            }
            val removeButtonText = if (serviceToRemove.parent.requiresLogin) {
                i18n.tr("Sign out")
            } else {
                i18n.tr("Remove")
            }
            Dialog(
                message = removalPromptMessage,
                confirmButtonText = removeButtonText,
                onConfirm = {
                    serviceManager.launch {
                        // Removal runs in the service manager's own scope. The dialog state is
                        // cleared right after launching, without waiting for removal to complete.
                        serviceManager.removeInstance(serviceToRemove, statisticsManager, it)
                    }
                    disconnectServiceDialogState.value = null
                },
                title = if (serviceToRemove.parent.requiresLogin)
                    i18n.tr("Confirm Signing Out")
                else
                    i18n.tr("Confirm Removal"),
                cancelButtonText = i18n.tr("Cancel"),
                onDismissRequest = { disconnectServiceDialogState.value = null }
            )
        }

        // onSignIn and onRegister only log a usage counter tagged with the Space service and the
        // service tab source; neither one closes the dialog. Dismissing it hides the dialog and
        // cancels any login pending on the Space account provider.
        if (connectServiceDialogState.value) {
            SignInToSpaceDialog(
                onSignIn = { generator ->
                    statisticsManager.logger.logVararg(
                        Fus.Counters.UI.servicesActions,
                        {
                            action = UIAction.LOGIN
                            this.generator = generator
                            source = UISource.SERVICE_TAB
                            service = "Space"
                        }
                    )
                },
                onRegister = { generator ->
                    statisticsManager.logger.logVararg(
                        Fus.Counters.UI.servicesActions,
                        {
                            action = UIAction.REGISTER
                            this.generator = generator
                            source = UISource.SERVICE_TAB
                            service = "Space"
                        }
                    )
                },
                onDismissRequest = {
                    connectServiceDialogState.value = false
                    spaceAccountProvider.cancelLogin()
                }
            )
        }
    }
}

/**
 * Centres a single subtitle in the free area. The bottom padding of one tab height offsets the
 * text upward.
 */
@Composable
private fun NoServicesMessage() {
    val i18n = LocalI18n.current
    Column(
        modifier = Modifier.fillMaxSize().padding(bottom = defaultTabHeight),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = i18n.tr("No services found"),
            style = MaterialTheme.typography.subtitle1
        )
    }
}

/**
 * Draws one connected Space instance. A click opens it with principalLauncher. The onboarding
 * callout over the icon is shown until suppressOnboarding becomes true. The Boolean passed to
 * onBrowseProjectsRequest tells the caller whether the request came from the callout.
 */
@Composable
internal fun ConnectedSpaceItem(
    instance: SpaceServiceInstance,
    projectsAvailable: Boolean,
    principalLauncher: Launcher,
    suppressOnboarding: Boolean,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit,
    onBrowseProjectsRequest: (Boolean) -> Unit
) {
    val i18n = LocalI18n.current
    LargeItem(
        title = {
            ItemTitle(
                instance.name,
                hasIcon = true,
                iconDescription = i18n.tr("{{service}} logo", "service" to "Space"),
                inlineContent = titleSpaceIconContent
            )
        },
        icon = { size ->
            val logo = instance.logo
            Box(contentAlignment = Alignment.TopStart) {
                // Instances without their own logo fall back to an avatar built from the instance
                // name and URL.
                if (logo == null) {
                    Avatar(
                        instance.name,
                        logoUrl = instance.instanceUrl,
                        avatarSize = size
                    )
                } else {
                    ImageFromDataUrl(
                        logo,
                        i18n.tr("{{organizationName}} logo", "organizationName" to instance.name),
                        Modifier.size(size)
                    )
                }
                // The callout is told whether projects exist on this domain and whether the
                // principal launcher is the browser, so it can adjust its content.
                if (!suppressOnboarding) {
                    SpaceConnectedCallout(
                        projectsAvailable = projectsAvailable,
                        useBrowser = principalLauncher == Launcher.Browser
                    ) {
                        // Forwards the callout's Boolean unchanged; the parent persists
                        // spaceOnboardingShown only when it is true.
                        onBrowseProjectsRequest(it)
                    }
                }
            }
        },
        defaultOnClick = {
            onRunRequest(principalLauncher, UIGenerator.MOUSE)
        },
        menu = {
            ConnectedSpaceMenu(
                instance.parent.info.collectAsState().value,
                onRunRequest,
                { onBrowseProjectsRequest(false) },
                onAddAnotherInstanceRequest,
                onDisconnectRequest
            )
        },
        description = {
            TextWithLinkIcon(instance.domain)
        }
    )
}

/**
 * Draws one connected Datalore instance using its parent service's name and icon. A click opens it
 * with the browser launcher, and the description shows the instance domain.
 */
@Composable
internal fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    onRunRequest: (launcher: Launcher, uiGenerator: UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    val serviceInfo = instance.parent.info.collectAsState().value
    val i18n = LocalI18n.current
    LargeItem(
        title = {
            ItemTitle(serviceInfo.name)
        },
        icon = { size ->
            ImageFromDataUrl(
                serviceInfo.icon,
                i18n.tr("{{service}} logo", "service" to serviceInfo.name),
                Modifier.size(size)
            )
        },
        defaultOnClick = {
            onRunRequest(Launcher.Browser, UIGenerator.MOUSE)
        },
        menu = {
            ConnectedDataloreMenu(serviceInfo, onRunRequest, onDisconnectRequest)
        },
        description = {
            TextWithLinkIcon(instance.domain)
        }
    )
}

@Composable
private fun TextWithLinkIcon(text: String) {
    // The [icon] tag inside the text is replaced by the movable content whose key matches the tag
    // body, so "link-icon" must stay identical in both places.
    TaggedText(
        text = "${text} [icon]link-icon[/icon]",
        modifier = Modifier.cursor(PointerIcon.Hand),
        movableContent = mapOf(
            "link-icon" to @Composable {
                Icon(CrystalIcon.ExternalLink, contentDescription = null, modifier = Modifier.size(2.unit))
            }
        )
    )
}

/**
 * Builds the Datalore row menu: open in browser, About, a delimiter, then Remove in the error
 * colour. Removing only raises onDisconnectRequest, and the caller's confirmation dialog does the
 * actual removal.
 */
@Composable
private fun ConnectedDataloreMenu(
    service: Service,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    // Items that draw custom content are given a plain title string as well, alongside the row or
    // coloured text they display.
    val items = listOf(
        MenuItem(
            onRunRequest = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
            title = i18n.tr("Open in browser"),
            content = {
                Row {
                    Text(i18n.tr("Open in browser"))
                    Spacer(Modifier.width(0.25.unit))
                    Icon(
                        CrystalIcon.ExternalLink,
                        contentDescription = null,
                        modifier = Modifier.size(2.unit)
                    )
                }
            }
        ),
        MenuItem(
            i18n.tr("About {{service}}", "service" to service.name),
            onRunRequest = { navigator.navigate(Screen.ServiceOverview(service.id)) }
        ),
        MenuDelimiter(),
        MenuItem(
            onRunRequest = onDisconnectRequest,
            title = i18n.tr("Remove…"),
            content = {
                Text(i18n.tr("Remove…"), color = MaterialTheme.colors.onError)
            }
        )
    )
    ItemMenu(i18n.tr("{{service}} service actions", "service" to service.name), items)
}

/**
 * Builds the Space row menu: open in browser, browse projects, sign in to another instance, About,
 * a delimiter, then Sign out. Each entry only forwards to a callback or navigates to the overview
 * screen; the parent owns the dialogs.
 */
@Composable
private fun ConnectedSpaceMenu(
    service: Service,
    onRunRequest: (Launcher, UIGenerator) -> Unit,
    onBrowseProjectsRequest: () -> Unit,
    onAddAnotherInstanceRequest: () -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        MenuItem(
            onRunRequest = { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) },
            title = i18n.tr("Open in browser"),
            content = {
                Row {
                    Text(i18n.tr("Open in browser"))
                    Spacer(Modifier.width(0.25.unit))
                    Icon(
                        CrystalIcon.ExternalLink,
                        contentDescription = null,
                        modifier = Modifier.size(2.unit)
                    )
                }
            }
        ),
        MenuItem(
            i18n.tr("Browse projects"),
            onRunRequest = onBrowseProjectsRequest
        ),
        MenuItem(
            i18n.tr("Sign in to another {{service}} instance…", "service" to service.name),
            onRunRequest = onAddAnotherInstanceRequest
        ),
        MenuItem(
            i18n.tr("About {{service}}", "service" to service.name),
            onRunRequest = { navigator.navigate(Screen.ServiceOverview(service.id)) }
        ),
        MenuDelimiter(),
        MenuItem(
            onRunRequest = onDisconnectRequest,
            title = i18n.tr("Sign out…"),
            content = {
                Text(i18n.tr("Sign out…"), color = MaterialTheme.colors.onError)
            }
        )
    )
    // The menu's label names the service, so every service row gets its own actions label.
    ItemMenu(i18n.tr("{{service}} service actions", "service" to service.name), items)
}

/**
 * Menu for a service that has no instance yet: a single About entry that opens the service
 * overview by id.
 */
@Composable
internal fun DisconnectedServiceMenu(service: Service) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val items = listOf(
        MenuItem(
            i18n.tr("About"),
            onRunRequest = { navigator.navigate(Screen.ServiceOverview(service.id)) }
        )
    )
    ItemMenu(i18n.tr("{{service}} service actions", "service" to service.name), items)
}

/**
 * Built once at top level and passed as inlineContent to every Space title, which places the Space
 * icon inline beside the instance name.
 */
private val titleSpaceIconContent: Map<String, InlineTextContent> = getTitleIconContent {
    Icon(CrystalIcon.Space, contentDescription = null)
}
