/*
 * Renders the services tab: a scrollable list of connected service instances, then a collapsible
 * "Available" section of service generators that have no connected instance yet, both narrowed by
 * the filter text. ServicesList collects storage and connected instances as Compose state. It also
 * holds two saveable flags: the instance awaiting disconnect confirmation and whether the Space
 * sign-in dialog is open. Child content sets these flags through callbacks, and they drive the
 * dialogs composed after the list. Each item row shares one remembered Boolean between its
 * right-click modifier and its ItemMenu, so both open the same context menu.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.accounts.space
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.datamodel.SpaceServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalAccountManager
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import org.jetbrains.crystal.layout.CollapsibleColumn
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.projects.titleSpaceIconContent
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
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as CrystalIcon
import org.jetbrains.crystal.icons.icon.ExternalLink
import org.jetbrains.crystal.layout.AccordionSwitch
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.DefaultScrollablePadding
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Centers the empty-state text in the whole area. The bottom padding of DefaultTabHeight shifts
 * that center up by the tab height.
 */
@Composable
private fun NoServicesMessage() {
  Column(
    modifier = Modifier
      .fillMaxSize()
      .padding(bottom = DefaultTabHeight),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    val i18n = LocalI18n.current
    SecondaryText(i18n.tr("No services found"))
  }
}

/**
 * Builds two lists: connected instances that match the filter, and generators that match the
 * filter and are not the parent of any connected instance. When both are empty it shows
 * NoServicesMessage and returns early, so neither dialog is composed in that case. Disconnect
 * confirmation and Space sign-in are shown as dialogs driven by local state that the children set.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ServicesList(
  onboardingViewModel: OnboardingViewModel,
  filter: String? = "",
  spaceProjects: Map<SpaceInstanceViewState, List<SpaceRepositoryViewState>>,
  scrollableColumnPaddings: PaddingValues? = DefaultScrollablePadding,
  itemContentPadding: PaddingValues? = DefaultGatewayItemContentPadding,
  onBrowseSpaceProjectsRequest: ((projectId: String) -> Unit)? = { }
) {
  val statisticsManager = LocalStatisticsManager.current
  val uriHandler = LocalUriHandler.current
  val serviceManager = LocalServiceManager.current
  val storageManager = LocalStorageManager.current
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  // Collected state recomposes the list whenever the storage or instance flows emit, so newly
  // connected instances move out of the available section without extra wiring.
  val storage by storageManager.storage.collectAsState()
  val connectedServices by serviceManager.serviceInstances.collectAsState()
  val scope = rememberCoroutineScope()
  // A non-null value opens the confirmation dialog below for that instance. It is set by the
  // connected items and cleared by either dialog button.
  var disconnectDialogServiceInstance by rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
  // Set to true by child content through setIsLoggingIn. In this function only the dialog's cancel
  // callback sets it back to false.
  var isLoggingIn by rememberSaveable { mutableStateOf(false) }
  // Keyed on filter, so every filter change recreates the state. A non-empty filter forces the
  // section open: typing "a" expands it even when storage.displayAvailableServices is false. A
  // null or "" filter falls back to the stored preference. Manual toggles only last until the
  // filter changes.
  val avaliableServicesExpanded = remember(filter) { mutableStateOf((filter?.length ?: 0) > 0 || storage.displayAvailableServices)}
  val spaceAccountProvider = LocalAccountManager.current.space

  // Computed from the unfiltered list, so the connected accordion stays expanded even when the
  // filter hides every connected instance.
  val anyConnectedServiceToDisplay = connectedServices.isNotEmpty()
  val connectedServicesToDisplay = connectedServices.filter { it.matches(filter) }
  // Generators without a connected instance yet
  val availableServicesToDisplay = serviceManager.serviceGenerators.filterNot { serviceTemplate -> connectedServices.any { it.parent == serviceTemplate } }
    .filter { it.matches(filter, i18n) }

  // Empty state
  if (connectedServicesToDisplay.isEmpty() && availableServicesToDisplay.isEmpty()) {
    // The early return also skips both dialogs. The same applies if the list empties while a
    // dialog flag is still set.
    NoServicesMessage()
    return
  }

  val spaceServiceInstancesToDisplay = connectedServicesToDisplay.filterIsInstance<SpaceServiceInstance>()
  // Maps each displayed Space instance's domain to whether spaceProjects has an entry for that
  // domain with at least one repository. Because any() is used, entries (a, []) and (a, [r]) give
  // a → true. Instances sharing a domain collapse into one key with the same value.
  val spaceProjectsAvailability = spaceServiceInstancesToDisplay.associate {
    it.domain to spaceProjects.any { (instance, repositories) -> instance.domain == it.domain && repositories.isNotEmpty() }
  }

  ScrollableColumn(Modifier.fillMaxSize(), scrollableColumnPaddings) {
    AccordionSwitch(expanded = anyConnectedServiceToDisplay) {
      ConnectedServicesContent(
        connectedServicesToDisplay,
        onboardingViewModel,
        spaceProjectsAvailability,
        itemContentPadding,
        setIsLoggingIn = { isLoggingIn = it },
        scope,
        statisticsManager,
        uriHandler,
        setDisconnectDialogServiceInstance = { disconnectDialogServiceInstance = it },
        storageManager,
        onBrowseSpaceProjectsRequest,
        storage
      )
    }
    // The section is omitted entirely when filtering leaves no generators, rather than shown
    // empty.
    if (availableServicesToDisplay.isNotEmpty()) {
      CollapsibleColumn(
        i18n.tr("Available"),
        onExpandedChange = {
          avaliableServicesExpanded.value = !avaliableServicesExpanded.value
          scope.launch { storageManager.update() }
        },
        expanded = avaliableServicesExpanded.value,
      ) {
        AvailableServiceGeneratorsContent(
          availableServicesToDisplay,
          itemContentPadding,
          navigator,
          i18n,
          setIsLoggingIn = { isLoggingIn = it },
          statisticsManager,
          scope,
          serviceManager
        )
      }
    }
  }
  // The title and body wording depend on parent.requiresLogin: "Sign out" for services with a
  // login, "Remove" for the rest.
  disconnectDialogServiceInstance?.let { instance ->
    val dialogTitle = if (instance.parent.requiresLogin) i18n.tr("Sign out") else i18n.tr("Remove")
    Dialog(
      dialogTitle,
      onYes = { scope.launch { serviceManager.disconnect(instance, statisticsManager, it) }; disconnectDialogServiceInstance = null },
      onCancelTitle = i18n.tr("Cancel"),
      onCancel = { disconnectDialogServiceInstance = null }
    ) {
      val dialogText = if (instance.parent.requiresLogin)
        i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to instance.name)
      else
        i18n.tr("Are you sure you want to remove {{service}}?", "service" to instance.name)
      Text(dialogText)
    }
  }
  if (isLoggingIn) {
    // The sign-in and register callbacks only log a statistics event carrying the generator the
    // dialog passes in. Neither clears isLoggingIn. Cancel both hides the dialog and calls
    // cancelLogin on the Space account provider.
    SignInToSpaceDialog(
      onSignIn = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
          action = FusEnums.UIAction.LOGIN
          generator = it
          source = FusEnums.UISource.SERVICE_TAB
          service = "Space"
        }
      },
      onRegister = {
        statisticsManager.logger.logVararg(Fus.Counters.UI.servicesActions) {
          action = FusEnums.UIAction.REGISTER
          generator = it
          source = FusEnums.UISource.SERVICE_TAB
          service = "Space"
        }
      },
      onCancel = {
        isLoggingIn = false; spaceAccountProvider.cancelLogin()
      }
    )
  }
}

/**
 * Draws one Datalore instance as a LargeItem. A left click opens it in the browser and logs the
 * MOUSE generator, and a right click opens the same menu ConnectedDataloreMenu controls. The name
 * and icon come from the parent's info flow, so they update when that flow emits.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConnectedDataloreItem(
  instance: DataloreServiceInstance,
  contentPadding: PaddingValues? = DefaultItemContentPadding,
  onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
  onDisconnectRequest: () -> Unit
) {
  // The delegated collectAsState re-reads the service info on each emission, so the title, icon
  // and menu title stay in step.
  val service by instance.parent.info.collectAsState()
  val i18n = LocalI18n.current
  val menuState = remember { mutableStateOf(false) }
  LargeItem(
    title = { ItemTitle(service.name) },
    onClick = { onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE) },
    contentPadding = contentPadding,
    icon = { iconSize -> ImageFromDataUrl(service.icon, Modifier.size(iconSize), i18n.tr("{{service}} logo", "service" to service.name)) },
    menu = { ConnectedDataloreMenu(service, onRunRequest, onDisconnectRequest, menuState) },
    // Right click opens the context menu
    modifier = Modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) { menuState.value = true },
    description = { TextWithLinkIcon(instance.domain) }
  )
}

/**
 * Draws one Space instance. A left click runs principalLauncher, and the menu offers browser,
 * projects, another instance, about and sign-out actions. The onboarding callout sits over the
 * icon unless suppressOnboarding is true. It receives whether the principal launcher is the
 * browser and forwards the user's choice to onBrowseProjectsRequest.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConnectedSpaceItem(
  instance: SpaceServiceInstance,
  onboardingViewModel: OnboardingViewModel,
  projectsAvailable: Boolean,
  principalLauncher: Launcher,
  suppressOnboarding: Boolean,
  contentPadding: PaddingValues? = DefaultItemContentPadding,
  onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
  onAddAnotherInstanceRequest: () -> Unit,
  onDisconnectRequest: () -> Unit,
  onBrowseProjectsRequest: (Boolean) -> Unit
) {
  val i18n = LocalI18n.current
  val menuState = remember { mutableStateOf(false) }
  LargeItem(
    title = { ItemTitle(instance.name, showTitleIcon = true, titleIconDescription = i18n.tr("{{service}} logo", "service" to "Space"), titleIcon = titleSpaceIconContent) },
    onClick = { onRunRequest(principalLauncher, FusEnums.UIGenerator.MOUSE) },
    contentPadding = contentPadding,
    icon = {
      val iconSize = it
      val logoUrl = instance.logo
      Box {
        // Instances without a logo fall back to an Avatar built from the instance name and URL at
        // the same size as the logo image.
        if (logoUrl == null) {
          Avatar(instance.name, instanceUrl = instance.instanceUrl, size = iconSize)
        } else {
          ImageFromDataUrl(logoUrl, Modifier.size(iconSize), i18n.tr("{{organizationName}} logo", "organizationName" to instance.name))
        }
        // Box stacks the callout on top of the logo or avatar rather than laying it out beside it.
        if (!suppressOnboarding) {
          SpaceConnectedCallout(onboardingViewModel, projectsAvailable, principalLauncher == Launcher.Browser) { inBrowser -> onBrowseProjectsRequest(inBrowser) }
        }
      }
    },
    menu = {
      val service = instance.parent.info.collectAsState().value
      ConnectedSpaceMenu(
        service = service,
        onRunRequest = onRunRequest,
        onBrowseProjectsRequest = { onBrowseProjectsRequest(false) },
        onDisconnectRequest = onDisconnectRequest,
        onAddAnotherInstanceRequest = onAddAnotherInstanceRequest,
        contextExpandedState = menuState
      )
    },
    // Right click opens the context menu
    modifier = Modifier.onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) { menuState.value = true },
    description = { TextWithLinkIcon(instance.domain) }
  )
}

/**
 * The [icon]link-icon[/icon] marker names the key in tags, whose composable supplies the
 * external-link icon after the text. The hand cursor covers the whole text.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
  TaggedText(
    "$text [icon]link-icon[/icon]",
    tags = mapOf("link-icon" to @Composable { Icon(CrystalIcon.ExternalLink, null, Modifier.size(2.unit)) }),
    modifier = Modifier.cursor(PointerIcon.Hand)
  )
}

/**
 * Datalore context menu: open in browser, an About entry that navigates to the service overview by
 * id, then a delimiter and a red Remove entry. Remove calls onDisconnectRequest, which in
 * ServicesList opens the confirmation dialog rather than disconnecting at once.
 */
@Composable
private fun ConnectedDataloreMenu(
  service: Service,
  onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
  onDisconnectRequest: () -> Unit,
  contextExpandedState: MutableState<Boolean>
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  ItemMenu(
    title = i18n.tr("{{service}} service actions", "service" to service.name),
    items = listOf(
      MenuItem(onActionTriggered = { onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE) }, text = i18n.tr("Open in browser"), content = {
        Row {
          Text(i18n.tr("Open in browser"))
          Spacer(modifier = Modifier.width(0.25.unit))
          Icon(CrystalIcon.ExternalLink, null, Modifier.size(2.unit))
        }
      }),
      MenuItem(i18n.tr("About {{service}}", "service" to service.name), onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }),
      MenuDelimiter(),
      MenuItem(onActionTriggered = onDisconnectRequest, text = i18n.tr("Remove…"), content = { Text(i18n.tr("Remove…"), color = CrystalPalette.Statuses.red.current) })
    ),
    contextExpandedState = contextExpandedState,
  )
}

/**
 * Space context menu. The Browse projects entry calls a callback that ConnectedSpaceItem fixes to
 * onBrowseProjectsRequest(false). Sign out is marked destructive and only calls
 * onDisconnectRequest, so confirmation stays with the caller.
 */
@Composable
private fun ConnectedSpaceMenu(
  service: Service,
  onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
  onBrowseProjectsRequest: () -> Unit,
  onAddAnotherInstanceRequest: () -> Unit,
  onDisconnectRequest: () -> Unit,
  contextExpandedState: MutableState<Boolean>
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current

  ItemMenu(
    title = i18n.tr("{{service}} service actions", "service" to service.name),
    items = listOf(
      MenuItem(onActionTriggered = { onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE) }, text = i18n.tr("Open in browser"), content = {
        Row {
          Text(i18n.tr("Open in browser"))
          Spacer(modifier = Modifier.width(0.25.unit))
          Icon(CrystalIcon.ExternalLink, null, Modifier.size(2.unit))
        }
      }),
      MenuItem(i18n.tr("Browse projects"), onClick = onBrowseProjectsRequest),
      MenuItem(i18n.tr("Sign in to another {{service}} instance…", "service" to service.name), onClick = onAddAnotherInstanceRequest),
      MenuItem(i18n.tr("About {{service}}", "service" to service.name), onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }),
      MenuDelimiter(),
      MenuItem(i18n.tr("Sign out…"), destructive = true, disabledText = i18n.tr("Sign out…"), onClick = onDisconnectRequest)
    ),
    contextExpandedState = contextExpandedState,
  )
}

/**
 * Menu for a generator with no connected instance. Its only entry navigates to the service
 * overview for service.id.
 */
@Composable
internal fun DisconnectedServiceMenu(
  service: Service,
  contextExpandedState: MutableState<Boolean>
) {
  val navigator = LocalNavigator.current
  val i18n = LocalI18n.current
  ItemMenu(
    title = i18n.tr("{{service}} service actions", "service" to service.name),
    items = listOf(
      MenuItem(i18n.tr("About"), onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) }),
    ),
    contextExpandedState = contextExpandedState,
  )
}
