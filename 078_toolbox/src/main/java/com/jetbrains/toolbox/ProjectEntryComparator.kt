package com.jetbrains.toolbox

import java.util.Comparator
import java.util.Locale

// Orders by index, then by product name ignoring case, then by label
internal object ProjectEntryComparator : Comparator<ProjectEntry> {
	override fun compare(a: ProjectEntry, b: ProjectEntry): Int {
		if(a.index == b.index) {
			val aName = a.product.name.lowercase(Locale.getDefault())
			val bName = b.product.name.lowercase(Locale.getDefault())
			if(aName != bName) {
				return aName.compareTo(bName)
			}
			if(!a.isExternal || !b.isExternal) return a.label.compareTo(b.label)
			return a.label.compareTo(b.label)
		} else {
			return a.index.compareTo(b.index)
		}
	}
}
