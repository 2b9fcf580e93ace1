/*
 * Wraps an fR client and hands out comparators for InstalledApp values; the companion accessors
 * let ItemSorterComparator reach the private client and each app's manifest name, and factory
 * points at ItemSorterFactory.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ItemSorter(private val client: fR) {

    fun comparator(): Comparator<InstalledApp> {
        return ItemSorterComparator<Any>(this)
    }

    fun getClient(): fR {
        return client
    }

    private fun nameOf(app: InstalledApp): String {
        return app.getManifest().getName()
    }

    companion object {

        val factory = ItemSorterFactory

        internal fun clientOf(sorter: ItemSorter): fR {
            return sorter.client
        }

        internal fun nameOfItem(sorter: ItemSorter, app: InstalledApp): String {
            return sorter.nameOf(app)
        }
    }
}
