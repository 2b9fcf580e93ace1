/*
 * Suspending contract for reporting a vetoed update with a localizable title and message.
 */
package com.jetbrains.toolbox.gateway.pluginManagement

import com.jetbrains.toolbox.api.localization.LocalizableString

interface VetoedPluginNotifier {
    suspend fun notifyVetoed(title: LocalizableString, message: LocalizableString)
}
