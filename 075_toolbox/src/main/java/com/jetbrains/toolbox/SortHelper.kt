/*
 * Holds a repository and exposes a repository-order comparator, using each item's source id as its
 * sort name.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class SortHelper(
	val repository: fR
) {

	fun comparator(): Comparator<AppItem> = RepositoryOrderComparator(this)

	internal fun getName(entry: AppItem): String {
		return entry.getSource().getId()
	}

	companion object {
		@JvmField
		val FACTORY = SortHelperFactory()
	}

}
