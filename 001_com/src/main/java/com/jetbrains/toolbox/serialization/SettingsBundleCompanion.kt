/*
 * Returns the shared SettingsBundleSerializer instance for SettingsBundle.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj

class SettingsBundleCompanion {
	fun serializer(): Gj<SettingsBundle> = SettingsBundleSerializer.INSTANCE
}
