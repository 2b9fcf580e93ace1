/*
 * When invoked as a function, turns notifications on for the given settings store.
 */
package com.jetbrains.toolbox

object EnableLambda: Function1<SettingsStore, kotlin.Unit> {
    override fun invoke(store: SettingsStore) {
        enable(store)
    }

    fun enable(store: SettingsStore) {
        store.notifications = true
    }
}
