/*
 * Calls setDebug on the given SettingsStore with the Boolean captured at construction.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

class BooleanApplier(
    private val value: Boolean
) : Lambda<Unit>(1), Function1<SettingsStore, Unit> {
    override fun invoke(p1: SettingsStore) {
        p1.setDebug(value)
    }
}
