/*
 * Renders the services screen: connected service instances and visible generators that are not yet
 * connected, both narrowed by a filter string, in a scrolling striped column, or an empty-state
 * message when both lists are empty. ServicesList reads its managers from composition locals,
 * derives the lists and passes them, with every state holder, to ServicesListItems. A disconnect
 * dialog appears whenever the shared disconnectServiceDialogService state holds an instance.
 * Confirming it launches disconnectService in a coroutine and clears that state.
 * ConnectedDataloreItem draws one connected instance whose click, like its menu, opens it in a
 * browser, while DisconnectedServiceMenu offers only an About entry.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.platform.LocalUriHandler
import com.jetbrains.toolbox.datamodel.DataloreServiceInstance
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.feed.Service
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalServiceManager
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalStorageManager
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * With the default empty filter every visible instance and generator is shown, because the matches
 * checks receive that filter unchanged.
 */
@Composable
fun ServicesList(
    filter: String = "",
    itemContentPadding: PaddingValues = DefaultGatewayItemContentPadding,
) {
    val statisticsManager = LocalStatisticsManager.current
    val uriHandler = LocalUriHandler.current
    val serviceManager = LocalServiceManager.current
    val storageManager = LocalStorageManager.current
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current

    // Collecting these flows as state recomposes the screen whenever storage or the set of
    // instances changes.
    val storage by storageManager.storage.collectAsState()
    val allServiceInstances = serviceManager.serviceInstances.collectAsState()
    // Instances whose parent service is not visible are dropped here, so they count neither as
    // connected nor as blocking their generator from the available list below.
    val serviceInstances by derivedStateOf { allServiceInstances.value.filter { it.parent.visible } }

    val coroutineScope = rememberCoroutineScope()
    // While this holds an instance, the confirmation dialog at the end of ServicesList is shown
    // for it, and setting it back to null closes the dialog.
    val disconnectServiceDialogService = rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    val connectServiceDialog = rememberSaveable { mutableStateOf(false) }
    // Keyed on filter, so the expanded state resets on every filter change. For example, typing a
    // filter makes it true whatever the stored preference is, and clearing it falls back to
    // storage.displayAvailableServices. That flag is read only when this state is created, so a
    // later change in storage alone does not reset it.
    val availableServicesExpandedState = remember(filter) {
        mutableStateOf(
            filter.isNotEmpty() ||
                    storage.displayAvailableServices
        )
    }

    // Only the displayed list is filtered, and serviceInstances stays whole because the generator
    // list below must exclude every generator that already has a visible instance, matched by
    // identity with ===, even when that instance is hidden by the filter.
    val connectedServices = serviceInstances.filter { it.matches(filter) }

    // Visible generators that have no connected instance yet
    val availableServiceGenerators = serviceManager.serviceGenerators
        .filter { it.visible }
        .filterNot { service -> serviceInstances.any { it.parent === service } }
        .filter { it.matches(filter, i18n) }

    // The empty state needs both filtered lists to be empty. For example, a filter that matches no
    // connected instance but one unconnected generator still shows the list.
    if (connectedServices.isEmpty() && availableServiceGenerators.isEmpty()) {
        NoContent(i18n.tr("No services found"))
    } else {
        ScrollableColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues()) {
            VerticalZebra(spaceBetweenItems = 1.unit) {
                ServicesListItems(
                    availableServiceGenerators,
                    serviceInstances,
                    connectedServices,
                    itemContentPadding,
                    coroutineScope,
                    statisticsManager,
                    uriHandler,
                    disconnectServiceDialogService,
                    i18n,
                    availableServicesExpandedState,
                    storageManager,
                    navigator,
                    connectServiceDialog,
                    serviceManager,
                )
            }
        }
        // The title and message switch on requiresLogin, so a service that requires login is
        // offered "Sign out" and any other service "Remove".
        disconnectServiceDialogService.value?.let { serviceInstance ->
            Dialog(
                title = if (serviceInstance.parent.requiresLogin) i18n.tr("Sign out") else i18n.tr("Remove"),
                onConfirm = { eventGenerator ->
                    coroutineScope.launch {
                        // The dialog state is cleared right after launch, without waiting for the
                        // disconnect. The coroutine runs in the scope from rememberCoroutineScope,
                        // which is cancelled when ServicesList leaves composition.
                        disconnectService(
                            serviceManager,
                            serviceInstance,
                            statisticsManager,
                            eventGenerator
                        )
                    }
                    disconnectServiceDialogService.value = null
                },
                cancelText = i18n.tr("Cancel"),
                onCancel = { _ -> disconnectServiceDialogService.value = null }
            ) {
                Text(
                    if (serviceInstance.parent.requiresLogin)
                        i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to serviceInstance.name)
                    else
                        i18n.tr("Are you sure you want to remove {{service}}?", "service" to serviceInstance.name)
                )
            }
        }
    }
}

/**
 * A left click opens the instance in the browser through onRunRequest. A right click sets
 * contextMenuExpandedState, which is the same state ConnectedDataloreMenu uses as its expanded
 * flag, so both open one menu.
 */
@Composable
private fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit
) {
    val service = instance.parent
    // Collecting info keeps the displayed name and icon current when the service's info changes.
    val serviceInfo by service.info.collectAsState()
    val i18n = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }

    LargeItem(
        title = { ItemTitle(serviceInfo.name) },
        modifier = Modifier.onRightClick { contextMenuExpandedState.value = true },
        onClick = {
            onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
        },
        contentPadding = contentPadding,
        icon = { size ->
            ImageFromDataUrl(
                serviceInfo.icon,
                Modifier.size(size),
                i18n.tr("{{service}} logo", "service" to serviceInfo.name)
            )

        },
        endContent = {
            ConnectedDataloreMenu(
                serviceInfo,
                onRunRequest,
                onDisconnectRequest,
                contextMenuExpandedState
            )
        },
        subtitle = {
            TextWithLinkIcon(
                instance.domain
            )
        },
    )
}

@Composable
private fun TextWithLinkIcon(text: String) {
    // The message embeds an icon tag whose key, link-icon, names the placeholder composable that
    // draws the external-link icon after the text. The hand cursor marks the subtitle as a link.
    TaggedText(
        message = "$text [icon]link-icon[/icon]",
        placeholders = mapOf(
            "link-icon" to {
                Icon(
                    imageResource = GenericImageKeys.externalLink,
                    contentDescription = null,
                    modifier = Modifier.size(2.unit)
                )
            }
        ),
        modifier = Modifier.cursor(PointerIcon.Hand)
    )
}

/**
 * Builds three entries (open in browser, About, and a red destructive Remove) with a separator
 * before Remove. Remove only calls onDisconnectRequest, which the caller ties to the confirmation
 * flow, so it does not disconnect anything by itself. The expanded state is passed in so that
 * whoever owns it can open the menu.
 */
@Composable
private fun ConnectedDataloreMenu(
    service: Service,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ItemMenu(
        i18n.tr("{{service}} service actions", "service" to service.name),
        listOf(
            MenuItem(text = i18n.tr("Open in browser"),
                content = {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        Text(i18n.tr("Open in browser"))
                        // Puts a small gap between the label and the external-link icon, matching
                        // the icon size used in the subtitle.
                        Spacer(Modifier.width(0.25.unit))
                        Icon(
                            imageResource = GenericImageKeys.externalLink,
                            contentDescription = null,
                            modifier = Modifier.size(2.unit)
                        )
                    }
                },
                onClick = {
                    onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
                }),
            MenuItem(
                i18n.tr("About {{service}}", "service" to service.name), onClick = {
                    navigator.navigate(Screen.ServiceOverview(service.id))
                }
            ),
            MenuSeparator(),
            MenuItem(
                text = i18n.tr("Remove…"),
                onClick = onDisconnectRequest,
                isDestructive = true,
                content = {
                    Text(
                        text = i18n.tr("Remove…"),
                        color = CrystalPalette.Statuses.redText.current
                    )
                }
            )
        ), expanded = contextExpandedState
    )
}

/**
 * Has no run or remove actions because there is no instance, and About navigates by the service id
 * just as the connected menu does.
 */
@Composable
private fun DisconnectedServiceMenu(
    service: Service,
    contextExpandedState: MutableState<Boolean>
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ItemMenu(
        i18n.tr("{{service}} service actions", "service" to service.name),
        listOf(
            MenuItem(
                i18n.tr("About"),
                onClick = {
                    navigator.navigate(Screen.ServiceOverview(service.id))
                }
            )
        ), expanded = contextExpandedState
    )
}
