/*
 * Merges the locked-settings state flows of several contributors into one state flow, recomputed
 * as any contributor changes.
 */
package com.jetbrains.toolbox.settings

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import kotlinx.coroutines.flow.StateFlow

/**
 * The contributor list is mapped once at construction, so contributors are fixed for this
 * instance's lifetime.
 */
class LockedSettingsProviderImpl(lockedSettingsContributors: List<LockedSettingsContributor>) : LockedSettingsProvider {

    // Union of the locked settings reported by all contributors
    override val lockedSettings: StateFlow<Collection<LockedSetting>> =
        combineStates(lockedSettingsContributors.map { it.lockedSettings }) { it.flatten().toSet() }
}
