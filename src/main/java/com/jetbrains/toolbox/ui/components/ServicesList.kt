/*
 * Renders a scrollable list of services, narrowed by a filter string: connected instances first,
 * then a collapsible "Available" section of visible generators that have no connected instance
 * yet. Data comes in from composition locals (stored settings, service instances, generators).
 * Actions go out through navigation, the URI handler, storage updates and a disconnect call. A
 * saveable dialog state holds the instance picked for removal, and the confirmation dialog is
 * drawn after the list while that state is non-null. Each row owns a context-menu expansion flag
 * that it shares with its menu.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.DefaultItemContentPadding
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.LargeItem
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.navigation.Screen
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.MenuDelimiter as MenuSeparator
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.CollapsibleColumn
import org.jetbrains.crystal.layout.ScrollableColumn
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * Builds the whole services pane. filter is applied both to connected instances and to available
 * generators, and a non-empty filter also forces the Available section open.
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
    val storage by storageManager.storage.collectAsState()
    val allServiceInstances by serviceManager.serviceInstances.collectAsState()
    // Drops instances whose generator is not visible. This reduced list also decides which
    // generators count as already connected further down.
    val serviceInstances by derivedStateOf {
        allServiceInstances.filter { it.parent.visible }
    }
    val localScope = rememberCoroutineScope()
    var disconnectServiceDialogState by rememberSaveable { mutableStateOf<ServiceInstance?>(null) }
    var connectServiceDialogState by rememberSaveable { mutableStateOf(false) }

    // Keyed on filter, so the expansion flag is rebuilt whenever the filter text changes. Any
    // non-empty filter opens the section so matches are not hidden, for example typing "d" expands
    // it even if the stored preference is collapsed. Clearing the filter falls back to the stored
    // displayAvailableServices value as read at that moment.
    var availableServicesExpandedState by remember(filter) {
        val filterApplied = filter.isNotEmpty()
        val isExpanded: Boolean = filterApplied || storage.displayAvailableServices
        mutableStateOf(isExpanded)
    }
    val connectedServices = serviceInstances.filter { it.matches(filter) }
    // Generators that already have a connected instance are not offered again
    val availableServiceGenerators = serviceManager.serviceGenerators
        .filter { it.visible }
        .filterNot { generator -> serviceInstances.any { it.parent === generator } }
        .filter { it.matches(filter, i18n) }
    // Returning here also skips the removal dialog further down, so nothing else is drawn while
    // both lists are empty.
    if (connectedServices.isEmpty() && availableServiceGenerators.isEmpty()) {
        NoContent(i18n.tr("No services found"))
        return
    }

    ScrollableColumn(Modifier.fillMaxSize(), PaddingValues()) {
        VerticalZebra(1.unit) {
            // Only instances that are DataloreServiceInstance get a row. Any other connected
            // instance produces nothing here.
            connectedServices.forEach { instance ->
                if (instance is DataloreServiceInstance) {
                    // Running opens the instance through the URI handler with statistics.
                    // Disconnecting only records the instance, which makes the confirmation dialog
                    // appear.
                    ConnectedDataloreItem(
                        instance = instance,
                        contentPadding = itemContentPadding,
                        onRunRequest = { _, generator -> openDataloreServiceInstance(statisticsManager, uriHandler, instance, generator) },
                        onDisconnectRequest = { disconnectServiceDialogState = instance },
                    )
                }
            }
            // The header and its section are omitted entirely when every matching generator
            // already has a connected instance.
            if (availableServiceGenerators.isNotEmpty()) {
                // The header click toggles the flag first, then copies the new value into a local.
                // The launched coroutine therefore persists the value as of this click into
                // storage, and it is restored the next time the flag is rebuilt without a filter.
                CollapsibleColumn(
                    title = i18n.tr("Available"),
                    onHeaderClick = {
                        availableServicesExpandedState = !availableServicesExpandedState
                        val expanded = availableServicesExpandedState
                        localScope.launch { storageManager.storage.update { it.copy(displayAvailableServices = expanded) } }
                    },
                    expanded = availableServicesExpandedState,
                ) {
                    // Each generator's info is collected as state, so name and icon changes
                    // recompose the row. Clicking the row opens the service overview for its id.
                    availableServiceGenerators.forEach { generator ->
                        val serviceInfo by generator.info.collectAsState()
                        // Row-local flag shared with DisconnectedServiceMenu, so the menu's open
                        // state lives with the row.
                        val contextMenuExpandedState = remember { mutableStateOf(false) }
                        LargeItem(
                            title = { ItemTitle(serviceInfo.name) },
                            onClick = { navigator.navigate(Screen.ServiceOverview(serviceInfo.id)) },
                            contentPadding = itemContentPadding,
                            icon = { size ->
                                ImageFromDataUrl(
                                    imageContent = serviceInfo.icon,
                                    modifier = Modifier.size(size),
                                    contentDescription = i18n.tr("{{service}} logo", "service" to serviceInfo.name)
                                )
                            },
                            action = { DisconnectedServiceMenu(serviceInfo, contextMenuExpandedState) },
                        )
                    }
                }
            }
        }
    }

    // The dialog exists only while a service is selected. Its wording switches between signing out
    // and removing according to whether the generator requires login.
    disconnectServiceDialogState?.let { selectedService ->
        Dialog(
            primaryButton = if (selectedService.parent.requiresLogin) i18n.tr("Sign out") else i18n.tr("Remove"),
            dismissButton = i18n.tr("Cancel"),
            onPrimaryAction = {
                localScope.launch {
                    // The disconnect runs in the composition's coroutine scope. The selection is
                    // cleared right after launching, without waiting, so the dialog closes
                    // immediately.
                    serviceManager.disconnect(selectedService.id)
                }
                disconnectServiceDialogState = null
            },
            onDismissAction = { disconnectServiceDialogState = null }
        ) {
            Text(
                if (selectedService.parent.requiresLogin) {
                    i18n.tr("Are you sure you want to sign out of {{service}}?", "service" to selectedService.name)
                } else {
                    i18n.tr("Are you sure you want to remove {{service}}?", "service" to selectedService.name)
                }
            )
        }
    }
}

/**
 * Row for one connected Datalore instance. Clicking the row and the menu's "Open in browser" both
 * call onRunRequest with Browser and MOUSE. The domain is shown as the description.
 */
@Composable
private fun ConnectedDataloreItem(
    instance: DataloreServiceInstance,
    contentPadding: PaddingValues = DefaultItemContentPadding,
    onRunRequest: (Launcher, FusEnums.UIGenerator) -> Unit,
    onDisconnectRequest: () -> Unit,
) {
    // Reads display info from the instance's generator rather than the instance itself.
    val serviceInfo by instance.parent.info.collectAsState()
    val i18n = LocalI18n.current
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    LargeItem(
        title = { ItemTitle(serviceInfo.name) },
        modifier = Modifier.onRightClick {
            // Right-click sets the same flag the action menu uses, so it opens that menu instead
            // of a separate one.
            contextMenuExpandedState.value = true
        },
        onClick = {
            onRunRequest(
                Launcher.Browser,
                FusEnums.UIGenerator.MOUSE
            )
        },
        contentPadding = contentPadding,
        icon = { size ->
            ImageFromDataUrl(
                imageContent = serviceInfo.icon,
                modifier = Modifier.size(size),
                contentDescription = i18n.tr("{{service}} logo", "service" to serviceInfo.name)
            )
        },
        action = {
            ConnectedDataloreMenu(
                serviceInfo,
                onRunRequest,
                onDisconnectRequest,
                contextMenuExpandedState
            )
        },
        description = { TextWithLinkIcon(instance.domain) },
    )
}

/**
 * Appends an inline icon tag to the text. TaggedText substitutes it with the composable registered
 * under the same key, so the tag name in the string and the map key must stay identical.
 */
@Composable
private fun TextWithLinkIcon(text: String) {
    TaggedText(
        "$text [icon]link-icon[/icon]",
        modifier = Modifier.cursor(PointerIcon.Hand),
        inlineIcons = mapOf("link-icon" to @Composable { modifier -> Icon(GenericImageKeys.ExternalLink, null, modifier = modifier) })
    )
}

/**
 * Action menu for a connected service. It holds open-in-browser, an about entry, a separator and a
 * red removal entry. Removal only forwards to onDisconnectRequest, and confirmation happens in
 * ServicesList's dialog.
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
        tooltip = i18n.tr("{{service}} service actions", "service" to service.name),
        items = listOf(
            MenuItem(
                onClick = {
                    onRunRequest(Launcher.Browser, FusEnums.UIGenerator.MOUSE)
                },
                accessibleContent = i18n.tr("Open in browser"),
                content = {
                    Row {
                        Text(i18n.tr("Open in browser"))
                        // Small gap between the label and the trailing external-link icon.
                        Spacer(Modifier.width(0.25.unit))
                        Icon(
                            GenericImageKeys.ExternalLink,
                            null,
                            modifier = Modifier.size(2.unit),
                        )
                    }
                }
            ),
            MenuItem(
                text = i18n.tr("About {{service}}", "service" to service.name),
                onClick = { navigator.navigate(Screen.ServiceOverview(service.id)) },
            ),
            MenuSeparator(),
            MenuItem(
                onClick = onDisconnectRequest,
                accessibleContent = i18n.tr("Remove…"),
                content = { Text(i18n.tr("Remove…"), color = CrystalPalette.Statuses.red.current) }
            ),
        ),
        contextExpandedState = contextExpandedState
    )
}


/**
 * Menu for a service not yet connected. Its single About entry navigates to the same overview
 * screen as clicking the row itself.
 */
@Composable
private fun DisconnectedServiceMenu(
    service: Service,
    contextExpandedState: MutableState<Boolean>,
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    ItemMenu(
        tooltip = i18n.tr(
            "{{service}} service actions",
            "service" to service.name
        ),
        items = listOf(
            MenuItem(
                text = i18n.tr("About"),
                onClick = {
                    navigator.navigate(Screen.ServiceOverview(service.id))
                },
            ),
        ),
        contextExpandedState = contextExpandedState
    )
}
