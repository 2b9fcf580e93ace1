/*
 * Turns one settings-change pair into a single call on the projects repository.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ProjectsRepository
import com.jetbrains.toolbox.model.SettingsStore

/**
 * Passes each (old, new) settings pair to ProjectsRepository.
 */
internal class PairUpdateCoroutine(
    private val projects: ProjectsRepository,
) {
    suspend operator fun invoke(pair: Pair<SettingsStore, SettingsStore>) {
        // The first element is the previous settings and the second the current ones, so swapping
        // them would reverse the reported change.
        val (old, new) = pair
        projects.onSettingsChanged(old, new)
    }
}
