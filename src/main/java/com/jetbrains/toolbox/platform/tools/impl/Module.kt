/*
 * Registers one lazily created caching tool catalog with Koin, taking its idle expiry from the
 * settings manager.
 */
package com.jetbrains.toolbox.platform.tools.impl

import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProvider
import com.jetbrains.toolbox.platform.tools.available.AvailableToolsProviderContributor
import com.jetbrains.toolbox.platform.tools.impl.available.CachingAvailableToolsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import org.koin.dsl.binds
import org.koin.dsl.module

val platformToolsImplModule = module(createdAtStart = false) {
    // One instance is bound to both the reader and the contributor interface, so consumers see
    // exactly what contributors wrote into it.
    single {
        val settings = get<SettingsManager>().settings
        // The idle interval is read from the current settings on each use
        CachingAvailableToolsProvider({ settings.value.internal.availableToolsCacheIdle })
    } binds arrayOf(AvailableToolsProvider::class, AvailableToolsProviderContributor::class)
}
