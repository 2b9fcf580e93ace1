package com.jetbrains.toolbox

import java.util.function.BiFunction

/**
 * Remapping function for Map.compute that adds one app to the list stored under a key.
 */
internal class GroupMerger(private val item: InstalledApp) : BiFunction<String, List<InstalledApp>?, List<InstalledApp>> {
	override fun apply(t: String, u: List<InstalledApp>?): List<InstalledApp> {
		// The + operator builds a new list, so the list already in the map is not changed.
		return if (u != null) u + this.item else listOf(this.item)
	}
}
