/*
 * Draws the available-subscriptions section. Its header click flips whichever visibility source is
 * currently in charge, and its expansion follows finalAvailableSubscriptionsVisibility.
 * statisticsManager is taken only as a plain constructor parameter and is not kept.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumn

/**
 * The collapsible available-subscriptions section. Its header toggles the filter-dependent visibility while a filter decides it,
 * otherwise the stored preference.
 */
internal class ToolsListSubscriptionsContent(
    private val i18n: I18n,
    private val filterDependentAvailableSubscriptionsVisibility: MutableState<Boolean?>,
    private val scope: CoroutineScope,
    private val storageManager: StorageManager,
    statisticsManager: StatisticsManager,
    private val finalAvailableSubscriptionsVisibility: State<Boolean>,
    private val filteredAvailableSubscriptions: List<SubscriptionViewState>,
) {
    @Composable
    operator fun invoke() {
        // A non-null filter-dependent value is flipped in memory (true becomes false) and storage
        // is left alone. When the value is null, the stored flag is flipped in a coroutine, where
        // update recomputes the copy until its compare-and-set succeeds. The expanded flag reads
        // only the final state, never either source directly.
        CollapsibleColumn(
            titleContent = { Text(i18n.trc("Header of a collapsible section with available subscriptions", "Available subscriptions")) },
            accessibleContent = i18n.tr("Available subscriptions list"),
            onHeaderClick = {
                val visible = filterDependentAvailableSubscriptionsVisibility.value
                if (visible != null) filterDependentAvailableSubscriptionsVisibility.value = !visible
                else scope.launch { storageManager.storage.update { it.copy(displayAvailableSubscriptions = !it.displayAvailableSubscriptions) } }
            },
            expanded = finalAvailableSubscriptionsVisibility.value,
        ) {
            // Each row is keyed by its subscription name, so a row's composition state follows its
            // subscription when the list order changes.
            filteredAvailableSubscriptions.forEach { subscription ->
                key(subscription.name) { AvailableSubscription(subscription) }
            }
        }
    }
}
