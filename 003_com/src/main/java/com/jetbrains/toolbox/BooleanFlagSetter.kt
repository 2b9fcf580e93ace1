/*
 * A one-argument function that passes its captured Boolean to Settings.setDiagnosticsEnabled each
 * time it is invoked.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class BooleanFlagSetter(private val enabled: Boolean) : Lambda<Unit>(1), (Settings) -> Unit {
    override fun invoke(settings: Settings) {
        settings.setDiagnosticsEnabled(enabled)
    }
}
