/*
 * Serializable record pairing a version number with optional, nullable BuildInfo.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class Snapshot(
	val version: Int,
	val extra: BuildInfo?
) {
	companion object
}
