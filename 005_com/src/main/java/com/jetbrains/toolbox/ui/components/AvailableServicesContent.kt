/*
 * Draws the "Available" services section as a collapsible column whose open or closed state lives
 * in a caller-owned MutableState. A click flips that state at once, then saves it through
 * StorageManager in a coroutine on the given scope. The body hands the generators, navigator,
 * dialog flag and managers on to AvailableServicesList.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.datamodel.ServiceGenerator
import com.jetbrains.toolbox.datamodel.ServiceInstance
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumn

/**
 * Holds no state of its own: each field is handed in by the caller and passed on unchanged at
 * composition.
 */
internal class AvailableServicesContent(
    private val i18n: I18n,
    private val availableServicesExpandedState: MutableState<Boolean>,
    private val localScope: CoroutineScope,
    private val storageManager: StorageManager,
    private val availableServiceGenerators: List<ServiceGenerator<ServiceInstance>>,
    private val navigator: Navigator,
    private val itemContentPadding: PaddingValues,
    private val connectServiceDialogState: MutableState<Boolean>,
    private val statisticsManager: StatisticsManager,
    private val serviceManager: ServiceManager,
) {
    /**
     * Returns whatever CollapsibleColumn emits, so each call builds the section afresh from the
     * current field values.
     */
    @Composable
    operator fun invoke() = CollapsibleColumn(
        icon = { AvailableServicesHeader(i18n)() },
        title = i18n.tr("Available"),
        isExpanded = availableServicesExpandedState.value,
        onExpandClick = remember(availableServicesExpandedState, localScope, storageManager) {
            {
                // The toggle runs before the launch, so the section opens or closes without
                // waiting for storage.
                availableServicesExpandedState.value = !availableServicesExpandedState.value
                // Store the new expanded state in the background
                localScope.launch {
                    // The call takes no argument, so what gets written is up to StorageManager.
                    storageManager.persistAvailableServicesExpanded()
                }
            }
        }
    ) {
        // A new AvailableServicesList is built on every composition of this content and invoked at
        // once with `()`.
        AvailableServicesList(
            availableServiceGenerators = availableServiceGenerators,
            navigator = navigator,
            itemContentPadding = itemContentPadding,
            i18n = i18n,
            connectServiceDialogState = connectServiceDialogState,
            statisticsManager = statisticsManager,
            localScope = localScope,
            serviceManager = serviceManager
        )()
    }
}
