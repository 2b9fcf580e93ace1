/*
 * Checks whether another tracked app resolves to the same name key as a given app, and groups the
 * other tracked apps by that key. Both methods read the environment's current items and resolve
 * each key through the NameBuilder.
 */
package com.jetbrains.toolbox

import java.util.LinkedHashMap

class ConflictFinder(private val environment: Environment, private val keyExtractor: NameBuilder) {
	fun isDuplicate(app: InstalledApp): Boolean {
		val flags = InstalledApp.getStrings()
		val key = this.keyExtractor.resolveName(app)
		// A null key means the app cannot clash with anything, so the method returns false without
		// reading the items.
		if (key != null) {
			for (m in this.environment.getState().getItems()) {
				val other = m.getCurrent()
				// The location check keeps the app itself from counting as its own duplicate.
				if (other.getLocation() != app.getLocation() && this.keyExtractor.resolveName(other) == key) {
					return true
				}

				// Only the first item is checked when the flags are set
				if (flags != null) {
					break
				}
			}

			return false
		}

		return false
	}

	fun groupByKey(app: InstalledApp): Map<String, List<InstalledApp>> {
		val flags = InstalledApp.getStrings()
		// LinkedHashMap keeps the groups in the order their keys are first met.
		val groups: MutableMap<String, List<InstalledApp>> = LinkedHashMap()

		for (m in this.environment.getState().getItems()) {
			val other = m.getCurrent()
			if (!other.hasSameId(app)) {
				// Items whose key resolves to null are left out of every group.
				val groupKey = this.keyExtractor.resolveName(other)
				if (groupKey != null) {
					groups.compute(groupKey, GroupMerger(other))
				}
			}

			// Only the first item is grouped when the flags are set
			if (flags != null) {
				return groups
			}
		}

		return groups
	}
}
