/*
 * Stores whether subscription groups are expanded by atomically replacing the stored settings with
 * an updated copy.
 */
package com.jetbrains.toolbox.ui.views.wide

import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.update

fun updateSubscriptionsExpanded(
    storageManager: StorageManager,
    expanded: Boolean
): Unit = storageManager.storage.update { it.copy(subscriptionGroupsExpanded = expanded) }
