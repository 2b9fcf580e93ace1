/*
 * Fills a caller's ColumnScope with up to two SectionIsland blocks: connected services first, then
 * available services. Each block appears only when its own source is non-empty, so with no
 * instances and no generators nothing is emitted. The scope, statistics manager and item padding
 * are shared by both blocks. The dialog states and expanded flag are owned by the caller and only
 * passed down for the child content to read or set.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.SectionIsland

/**
 * Every constructor value is forwarded to ConnectedServicesContent or AvailableServicesContent;
 * itemContentPadding, localScope and statisticsManager go to both.
 */
@Suppress("LongParameterList")
internal class ServicesListSections(
    private val availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
    private val serviceInstances: State<List<ServiceInstance>>,
    private val connectedServices: List<ServiceInstance>,
    private val itemContentPadding: PaddingValues,
    private val localScope: CoroutineScope,
    private val statisticsManager: StatisticsManager,
    private val uriHandler: UriHandler,
    private val disconnectServiceDialogState: MutableState<ServiceInstance?>,
    private val i18n: I18n,
    private val availableServicesExpandedState: MutableState<Boolean>,
    private val storageManager: StorageManager,
    private val navigator: Navigator,
    private val connectServiceDialogState: MutableState<Boolean>,
    private val serviceManager: ServiceManager,
) {
    /**
     * Runs in the given ColumnScope through `run`, so SectionIsland is called with that scope as
     * receiver.
     */
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) = scope.run {
        // This gate reads serviceInstances through State.value, so a change to that list triggers
        // recomposition here. The block it guards, however, shows connectedServices, a separate
        // plain list. For example, one entry in serviceInstances and none in connectedServices
        // still draws the island.
        if (serviceInstances.value.isNotEmpty()) {
            SectionIsland {
                ConnectedServicesContent(
                    connectedServices = connectedServices,
                    itemContentPadding = itemContentPadding,
                    localScope = localScope,
                    statisticsManager = statisticsManager,
                    uriHandler = uriHandler,
                    disconnectServiceDialogState = disconnectServiceDialogState
                )()
            }
        }

        // availableServiceGenerators is a plain List rather than State, so this check only changes
        // when a new ServicesListSections is built with a different list.
        if (availableServiceGenerators.isNotEmpty()) {
            SectionIsland {
                // Receives the caller's expanded flag and StorageManager, so opening or closing
                // this section changes state that outlives this object.
                AvailableServicesContent(
                    i18n = i18n,
                    availableServicesExpandedState = availableServicesExpandedState,
                    localScope = localScope,
                    storageManager = storageManager,
                    availableServiceGenerators = availableServiceGenerators,
                    navigator = navigator,
                    itemContentPadding = itemContentPadding,
                    connectServiceDialogState = connectServiceDialogState,
                    statisticsManager = statisticsManager,
                    serviceManager = serviceManager
                )()
            }
        }

    }
}
