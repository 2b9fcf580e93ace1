/*
 * Sorts tool items first by revision, then by case-insensitive current version name, and breaks
 * remaining ties by product key.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator

/**
 * Orders tool items by revision, then by lower-cased name, then by product key
 */
internal object ItemComparator : Comparator<ToolItem> {
    override fun compare(a: ToolItem, b: ToolItem): Int {
        return if (a.revision == b.revision) {
            // Names that differ only in case, such as "IDE" and "ide", compare equal here and fall
            // through to the product key.
            val nameA = a.currentVersion.name.toLowerCase()
            val nameB = b.currentVersion.name.toLowerCase()
            if (nameA == nameB) {
                if (a.isProductActive && b.isProductActive) {
                    a.productKey.compareTo(b.productKey)
                } else {
                    a.productKey.compareTo(b.productKey)
                }
            } else {
                nameA.compareTo(nameB)
            }
        } else a.revision.compareTo(b.revision)
    }
}
