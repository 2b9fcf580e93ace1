/*
 * Splits patch resolution by application type. One PatchGraph is built for each distinct type
 * among the local items, and each graph gets all items and patches to filter itself. resolve
 * returns null when no local item has the feed item's type.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem

class PatchIndex(localItems: List<AppItem>, patches: List<Artifact2>) {

    private val typeResolvers = mutableMapOf<String, PatchGraph>()

    init {
        val typeSeen = mutableSetOf<String>()
        for (item in localItems) {
            val typeCode = item.applicationType
            if (typeCode !in typeSeen) {
                typeSeen.add(typeCode)
                typeResolvers[typeCode] = PatchGraph(typeCode, localItems, patches)
            }
        }
    }

    fun resolve(item: FeedItem): Bundle? {
        val patchType = item.applicationType
        return typeResolvers[patchType]?.resolveChain(item)
    }
}
