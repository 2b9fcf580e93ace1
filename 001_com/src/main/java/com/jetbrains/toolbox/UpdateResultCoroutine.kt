/*
 * Keeps the assigned settings pair, then refreshes the updater; pair must be set before
 * invokeSuspend, as reading an unset lateinit property throws.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ProjectSettings

internal class UpdateResultCoroutine(private val updater: ItemUpdater) {
    var savedPair: Pair<ProjectSettings, ProjectSettings>? = null
    suspend fun invokeSuspend() {
        this.savedPair = this.pair
        updater.refreshState()
    }
    lateinit var pair: Pair<ProjectSettings, ProjectSettings>
}
