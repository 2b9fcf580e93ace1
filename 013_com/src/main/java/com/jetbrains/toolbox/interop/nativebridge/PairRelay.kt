package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.ProjectDetailStore
import com.jetbrains.toolbox.SettingsStore

/**
 * A handler that listens for comparison events and updates the model.
 *
 * @property sink The store that will receive the comparison pair.
 */
internal class PairRelay(
    private val sink: SettingsStore
) : (Pair<ProjectDetailStore, ProjectDetailStore>) -> Unit {

    /**
     * Responds to a comparison event by updating the model.
     *
     * @param pair The pair of [ProjectDetailStore] instances used for comparison.
     */
    override fun invoke(pair: Pair<ProjectDetailStore, ProjectDetailStore>) {
        val (first, second) = pair

        sink.compareProjects(first, second)
    }
}
