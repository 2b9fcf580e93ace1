/*
 * Renders the available-subscriptions list in a collapsible column whose expanded flag comes from
 * finalAvailableSubscriptionsVisibility, while its toggle acts on a separate nullable visibility
 * state. A null state means no choice has been made, so the toggle launches
 * loadSubscriptionsVisibility in the given scope instead of flipping; a set value is inverted.
 * Each filtered subscription becomes one SubscriptionItem.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumn

@Composable
internal fun AvailableSubscriptionsSection(
    i18n: I18n,
    filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    scope: CoroutineScope,
    storageManager: StorageManager,
    statisticsManager: StatisticsManager,
    finalAvailableSubscriptionsVisibility: State<Boolean>,
    filteredAvailableSubscriptions: List<SubscriptionViewState>
) {
    // Reading value during composition makes this function recompose when the final visibility
    // changes.
    val showDependentSubscriptions = finalAvailableSubscriptionsVisibility.value
    // Remembered per the four captured objects, so the lambda survives recomposition; the
    // MutableState is read when the lambda runs, so its latest value is used.
    val toggleDependentSubscriptions = remember(
        filterDependentAvailableSubscriptionsVisibility,
        scope,
        storageManager,
        statisticsManager
    ) {
        {
            // No visibility chosen yet: resolve it in the background
            if (filterDependentAvailableSubscriptionsVisibility.value == null) {
                scope.launch { loadSubscriptionsVisibility(storageManager, statisticsManager) }
            } else {
                filterDependentAvailableSubscriptionsVisibility.value =
                    !filterDependentAvailableSubscriptionsVisibility.value!!
            }
        }
    }

    CollapsibleColumn(
        header = { Text(i18n.tr("Available subscriptions")) },
        key = i18n.tr("Available subscriptions list"),
        expanded = showDependentSubscriptions,
        removeItemWhenShowList = toggleDependentSubscriptions,
        content = { filteredAvailableSubscriptions.forEach { SubscriptionItem(it) } }
    )
}
