/*
 * Renders the services tab, dividing services into connected instances and not-yet-connected
 * generators, both narrowed by the search filter. Service instances and storage are collected as
 * Compose state from composition locals, so both lists are recomputed on every emission. Two
 * saveable states are shared with the item builders and drive the dialogs at the bottom: a pending
 * instance opens the disconnect confirmation, and a boolean opens the Space sign-in dialog. The
 * private composables below draw connected Datalore and Space rows and their action menus, and
 * pass user choices back through the callbacks they receive.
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
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler

import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.ui.GATEWAY_SECONDARY_TEXT_COLOR
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalSettingsManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ScrollableColumn
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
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
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.layout.CollapsibleColumn

/**
 * Displays a list of services which can be connected to (including the Space service)
 *
 * @param filter An optional search query to filter by
 * @param spaceProjects A snapshot of all available space projects
 * @param onBrowseSpaceProjectsRequest Callback that gets (optionally) called when a space installation tries to browse its projects
 */
@Composable
fun ServicesList(
  filter: String = "",
  spaceProjects: Map<SpaceInstanceViewState, List<SpaceRepositoryViewState>>,
  onBrowseSpaceProjectsRequest: (String) -> Unit = {}
) {
  val statisticsManager = LocalStatisticsManager.current
  val uriHandler = LocalUriHandler.current
  val serviceManager = LocalServiceManager.current
  val storageManager = LocalStorageManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  // Collecting the flow as state makes this composable recompose whenever storage changes, which
  // refreshes the stored expanded flag read below.
  val storageState = storageManager.storage.collectAsState()
  val serviceInstances = serviceManager.serviceInstances.collectAsState()
  val coroutineScope = rememberCoroutineScope()
  // Null means no disconnect dialog is shown. The state is passed into connectedServicesItems, and
  // both buttons of the dialog below reset it to null.
  val disconnectServiceDialogState: MutableState<ServiceInstance?> = rememberSaveable { mutableStateOf(null) }
  // True shows SignInToSpaceDialog. The state is also handed to both item builders, and the
  // dialog's onCancel resets it to false.
  val connectServiceDialogState: MutableState<Boolean> = rememberSaveable { mutableStateOf(false) }
  // Keyed on filter, so the state is rebuilt each time the query changes. A non-empty query forces
  // the section open so matches are not hidden. For example, typing "sp" expands it, and clearing
  // the query falls back to the stored displayAvailableServices flag.
  val availableServicesExpandedState = remember(filter) { mutableStateOf(filter.isNotEmpty() || storageState.value.displayAvailableServices) }
  val spaceAccountProvider = LocalAccountManager.current.space

  // Based on all instances rather than the filtered ones, so the connected group stays visible
  // even when the query matches none of them.
  val displayConnectedGroup = serviceInstances.value.isNotEmpty()
  val connectedServices = serviceInstances.value.filter { it.matches(filter) }
  // A generator counts as unconnected only when no instance has it as parent by reference identity
  // (===). A generator with even one instance therefore disappears from the Available section.
  val unconnectedServices = serviceManager.serviceGenerators
    .filter { parent -> serviceInstances.value.none { instance -> instance.parent === parent } }
    .filter { service -> service.matches(filter, i18n) }

  // The early return also skips both dialogs below, so a pending dialog state is not composed
  // while nothing matches the query.
  if (connectedServices.isEmpty() && unconnectedServices.isEmpty()) {
    NoServicesMessage()
    return
  }

  val spaceInstances = connectedServices.filterIsInstance(SpaceServiceInstance::class.java)
  // Maps each Space domain to whether any spaceProjects entry with that domain has a non-empty
  // repository list. For example, entries for domain "a" with [] and with [r1] give "a" → true.
  // Duplicate domains collapse to one key with the same value.
  val spaceInstancesWithAvailableProjects = spaceInstances.associate {
    it.domain to spaceProjects.any { (instanceViewModel, repositories) -> instanceViewModel.domain == it.domain && repositories.isNotEmpty() }
  }

  ScrollableColumn(modifier = Modifier.fillMaxSize()) {
    // The connected group is animated in or out with displayConnectedGroup rather than being
    // composed conditionally.
    AccordionSwitch(visible = displayConnectedGroup) {
      connectedServicesItems(
        connectedServices,
        spaceInstancesWithAvailableProjects,
        connectServiceDialogState,
        coroutineScope,
        statisticsManager,
        uriHandler,
        disconnectServiceDialogState,
        storageManager,
        onBrowseSpaceProjectsRequest,
        storageState
      )
    }
    // The Available header is only composed when at least one unconnected generator matches the
    // query.
    if (unconnectedServices.isNotEmpty()) {
      // A click flips the local expanded state at once and then persists it in a launched
      // coroutine, so the UI does not wait for storage.
      CollapsibleColumn(
        i18n.tr("Available"),
        onClick = {
          availableServicesExpandedState.value = !availableServicesExpandedState.value
          coroutineScope.launch { storageManager.saveAvailableServicesExpanded() }
        },
        isExpanded = availableServicesExpandedState.value,
        content = {
          availableServiceItems(
            unconnectedServices,
            navigator,
            i18n,
            connectServiceDialogState,
            statisticsManager,
            coroutineScope,
            serviceManager
          )
        }
      )
    }
    // Runs only while an instance is pending. Its parent's requiresLogin picks the sign-out
    // wording or the removal wording for the text, button and title alike.
    disconnectServiceDialogState.value?.also {
      val text = if (it.parent.requiresLogin) {
        i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to it.name)
      } else {
        i18n.tr("Are you sure you want to remove {{service}}?", "service" to it.name)
      }
      val logoutButton = if (it.parent.requiresLogin) {
        i18n.tr("Sign out")
      } else {
        i18n.tr("Remove")
      }
      GatewayAwareDialog(
        text = text,
        positiveButtonLabel = logoutButton,
        onOkRequest = { eventGenerator ->
          coroutineScope.launch {
            // The disconnect is launched asynchronously and the state is cleared on the next line,
            // so the dialog closes without waiting for the disconnect to finish.
            serviceManager.disconnect(it, statisticsManager, eventGenerator)
          }
          disconnectServiceDialogState.value = null
        },
        title = if (it.parent.requiresLogin) {
          i18n.tr("Confirm Signing Out")
        } else {
          i18n.tr("Confirm Removal")
        },
        negativeButtonLabel = i18n.tr("Cancel"),
        onNegativeButtonRequest = remember(disconnectServiceDialogState) { { _ -> disconnectServiceDialogState.value = null } }
      )
    }

    // The login and register callbacks only log a Space counter with the dialog's ping source as
    // generator and SERVICE_TAB as source. Only onCancel closes the dialog, and it also calls
    // cancelLogin on the Space account provider.
    if (connectServiceDialogState.value) {
      SignInToSpaceDialog(
        onLoginRequest = { pingSource ->
          statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
            setAction(FusEnums.UIAction.LOGIN)
            setGenerator(pingSource)
            setSource(FusEnums.UISource.SERVICE_TAB)
            setService("Space")
          }
        },
        onRegisterRequest = { pingSource ->
          statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
            setAction(FusEnums.UIAction.REGISTER)
            setGenerator(pingSource)
            setSource(FusEnums.UISource.SERVICE_TAB)
            setService("Space")
          }
        },
        onCancel = {
          connectServiceDialogState.value = false
          spaceAccountProvider.cancelLogin()
        }
      )
    }
  }
}

/**
 * Centers a "No services found" message, padded at the bottom by DefaultTabHeight. The text color
 * comes from the gateway setting, collected as state so it follows settings changes.
 */
@Composable
private fun NoServicesMessage() {
  val settingsManager = LocalSettingsManager.current
  val isGateway = settingsManager.settings.collectAsState().value.internal.gateway

  Column(
    modifier = Modifier.fillMaxSize().padding(bottom = DefaultTabHeight),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    val i18n = LocalI18n.current

    Text(
      text = i18n.tr("No services found"),
      color = if (isGateway) GATEWAY_SECONDARY_TEXT_COLOR.current else SECONDARY_TEXT_COLOR.current,
      style = MaterialTheme.typography.subtitle1
    )
  }
}

/**
 * Draws one connected Datalore row. A row click and the menu's "Open in browser" both call
 * onRunRequest with Launcher.Browser and UIGenerator.MOUSE.
 */
@Composable
private fun ConnectedDataloreItem(
  instance: DataloreServiceInstance,
  onRunRequest: (launcher: Launcher?, eventGenerator: UIGenerator) -> Unit,
  onDisconnectRequest: () -> Unit
) {
  // Name and icon come from the parent's info flow, so the row updates when that info changes.
  val serviceInfoModel = instance.parent.info.collectAsState().value
  val i18n = LocalI18n.current
  // The click lambda is remembered per onRunRequest, so LargeItem keeps the same lambda instance
  // across recompositions until the callback changes.
  LargeItem(
    title = { ItemTitle(titleText = serviceInfoModel.name) },
    onClick = remember(onRunRequest) { { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) } },
    iconContent = { iconSize ->
      ImageFromDataUrl(
        dataUrl = serviceInfoModel.icon,
        contentDescription = i18n.tr("{{service}} logo", "service" to serviceInfoModel.name),
        modifier = Modifier.size(iconSize)
      )
    },
    menu = {
      ConnectedDataloreMenu(serviceInfoModel, onRunRequest, onDisconnectRequest)
    },
    descriptionContent = { TextWithLinkIcon(instance.domain) },
  )
}

/**
 * Draws one connected Space row. Unlike the Datalore row, a click runs principalLauncher, and the
 * click lambda is remembered on both the callback and the launcher so a launcher change rebuilds
 * it. The menu's "Browse projects" always passes false to onBrowseProjectsRequest, while the
 * callout forwards its own boolean.
 */
@Composable
private fun ConnectedSpaceItem(
  instance: SpaceServiceInstance,
  projectsAvailable: Boolean,
  principalLauncher: Launcher,
  suppressOnboarding: Boolean,
  onRunRequest: (launcher: Launcher?, eventGenerator: UIGenerator) -> Unit,
  onAddAnotherInstanceRequest: () -> Unit,
  onDisconnectRequest: () -> Unit,
  onBrowseProjectsRequest: (installPreferredLauncher: Boolean) -> Unit
) {
  val i18n = LocalI18n.current
  LargeItem(
    title = {
      ItemTitle(
        titleText = instance.name,
        shouldTagBePrefixed = true,
        tag = i18n.tr("{{service}} logo", "service" to "Space"),
        tagIcons = titleSpaceIconContent
      )
    },
    onClick = remember(onRunRequest, principalLauncher) { { onRunRequest(principalLauncher, UIGenerator.MOUSE) } },
    iconContent = { imageSize ->
      val spaceLogo = instance.logo
      Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
        // Without a logo, an Avatar is drawn from the instance name, with instanceUrl as its
        // avatarId.
        if (spaceLogo == null) {
          Avatar(name = instance.name, avatarId = instance.instanceUrl, size = imageSize)
        } else {
          ImageFromDataUrl(
            dataUrl = spaceLogo,
            contentDescription = i18n.tr("{{organizationName}} logo", "organizationName" to instance.name),
            modifier = Modifier.size(imageSize)
          )
        }

        // Onboarding callout for browsing the instance's projects
        if (!suppressOnboarding) {
          // The callout is told whether the principal launcher is the browser and whether projects
          // exist for this domain. It is layered over the logo inside the top-start aligned Box.
          val principalLaunchIsBrowser = principalLauncher == Launcher.Browser
          SpaceConnectedCallout(
            spaceProjectsAvailable = projectsAvailable,
            isBrowser = principalLaunchIsBrowser,
            onBrowseProjectRequest = remember(onBrowseProjectsRequest) { { onBrowseProjectsRequest(it) } }
          )
        }
      }
    },
    menu = {
      val service = instance.parent.info.collectAsState().value
      ConnectedSpaceMenu(
        service,
        onRunRequest,
        remember(onBrowseProjectsRequest) { { onBrowseProjectsRequest(false) } },
        onAddAnotherInstanceRequest,
        onDisconnectRequest
      )
    },
    descriptionContent = { TextWithLinkIcon(instance.domain) },
  )
}

/**
 * The "[icon]link-icon[/icon]" tag is resolved by TaggedText to the inlineContent entry with the
 * same key, so the two strings must match for the icon to appear. The hand cursor applies to the
 * whole text.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
  TaggedText(
    text = "$text [icon]link-icon[/icon]",
    modifier = Modifier.cursor(PointerIcon.Hand),
    inlineContent = mapOf(
      "link-icon" to @Composable {
        Icon(
          imageVector = CrystalIcon.ExternalLink,
          contentDescription = null
        )
      }
    )
  )
}

/**
 * Builds the Datalore action menu: "Open in browser" with an external-link icon, "About", a
 * delimiter, and "Remove…" in the error color, which calls onDisconnectRequest. "About" navigates
 * to the ServiceOverview screen for the service's id.
 */
@Composable
private fun ConnectedDataloreMenu(
  service: Service,
  onRunRequest: (launcher: Launcher?, eventGenerator: UIGenerator) -> Unit,
  onDisconnectRequest: () -> Unit
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  val serviceItems = listOf(
    MenuItem(
      label = i18n.tr("Open in browser"),
      onClick = remember(onRunRequest) {
        { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) }
      },
      labelContent = {
        Row(verticalAlignment = Alignment.Top) {
          Text(
            text = i18n.tr("Open in browser")
          )
          Spacer(Modifier.width(0.25.unit))
          Icon(
            imageVector = CrystalIcon.ExternalLink,
            contentDescription = null,
            modifier = Modifier.size(2.unit)
          )
        }
      }
    ),
    MenuItem(
      label = i18n.tr("About {{service}}", "service" to service.name),
      onClick = {
        navigator.navigate(Screen.ServiceOverview(service.id))
      }
    ),
    MenuDelimiter(),
    MenuItem(
      label = i18n.tr("Remove…"),
      onClick = onDisconnectRequest,
      labelContent = {
        Text(
          text = i18n.tr("Remove…"),
          color = MaterialTheme.colors.error
        )
      }
    )
  )

  ItemMenu(
    menuLabel = i18n.tr("{{service}} service actions", "service" to service.name),
    items = serviceItems
  )
}

/**
 * Builds the Space action menu. Besides "Open in browser" and "About", it offers project browsing
 * and signing in to another instance, both forwarded as given. "Sign out…" after the delimiter
 * calls onDisconnectRequest, which opens the confirmation dialog.
 */
@Composable
private fun ConnectedSpaceMenu(
  service: Service,
  onRunRequest: (launcher: Launcher?, eventGenerator: UIGenerator) -> Unit,
  onBrowseProjectsRequest: () -> Unit,
  onAddAnotherInstanceRequest: () -> Unit,
  onDisconnectRequest: () -> Unit
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  val serviceItems = listOf(
    MenuItem(
      label = i18n.tr("Open in browser"),
      onClick = remember(onRunRequest) {
        { onRunRequest(Launcher.Browser, UIGenerator.MOUSE) }
      },
      labelContent = {
        Row(verticalAlignment = Alignment.Top) {
          Text(
            text = i18n.tr("Open in browser")
          )
          Spacer(Modifier.width(0.25.unit))
          Icon(
            imageVector = CrystalIcon.ExternalLink,
            contentDescription = null,
            modifier = Modifier.size(2.unit)
          )
        }
      }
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
      onClick = {
        navigator.navigate(Screen.ServiceOverview(service.id))
      }
    ),
    MenuDelimiter(),
    MenuItem(
      label = i18n.tr("Sign out…"),
      onClick = onDisconnectRequest,
      labelContent = {
        Text(
          text = i18n.tr("Sign out…"),
          color = MaterialTheme.colors.onError
        )
      }
    )
  )

  ItemMenu(
    menuLabel = i18n.tr("{{service}} service actions", "service" to service.name),
    items = serviceItems
  )
}

/**
 * Builds a one-item menu for a service that is not connected, whose "About" entry navigates to the
 * service's overview screen.
 */
@Composable
private fun DisconnectedServiceMenu(
  service: Service
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  val serviceMenu = listOf(
    MenuItem(
      label = i18n.tr("About"),
      onClick = {
        navigator.navigate(Screen.ServiceOverview(service.id))
      }
    )
  )

  ItemMenu(
    menuLabel = i18n.tr("{{service}} service actions", "service" to service.name),
    items = serviceMenu
  )
}

/**
 * Built once at file level and shared by the title of every connected Space row.
 */
private val titleSpaceIconContent = getTitleIconContent { SpaceIcon() }
