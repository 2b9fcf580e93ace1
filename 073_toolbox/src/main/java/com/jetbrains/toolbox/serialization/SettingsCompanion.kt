/*
 * Exposes SettingsSerializer as DesktopEntry's serializer; the private constructor blocks outside
 * creation.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer

class SettingsCompanion private constructor() {
    fun serializer(): KSerializer<DesktopEntry> = SettingsSerializer
}
