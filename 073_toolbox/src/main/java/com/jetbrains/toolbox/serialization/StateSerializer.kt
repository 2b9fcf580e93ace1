/*
 * Serializable install settings; missing keys decode to FilterState() and includeRc false.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class InstallSettings(
	val filterState: FilterState = FilterState(),
	val includeRc: Boolean = false
) {
	companion object
}
