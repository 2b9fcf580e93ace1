/*
 * Returns ItemListSerializer whenever a serializer for FeedGroups is requested.
 */
package com.jetbrains.toolbox.model

import c.b.H5

object ItemListCompanion {
    fun serializer(): H5<FeedGroups> {
        return ItemListSerializer
    }
}
