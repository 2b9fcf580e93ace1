/*
 * When invoked with a settings object, removes the item named after the captured provider from it.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ProviderSettingsApplier(private val provider: AppInfo) : Lambda<Unit>(1),
    (Settings) -> Unit {
    override fun invoke(settings: Settings) = applyProvider(settings)

    fun applyProvider(settings: Settings) {
        settings.removeItem(provider.getName())
    }
}
