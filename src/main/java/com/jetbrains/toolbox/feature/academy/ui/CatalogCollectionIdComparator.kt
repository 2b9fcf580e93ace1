/*
 * Sorts catalog collection entities by id in ascending natural order, using compareValues, which
 * puts nulls first.
 */
package com.jetbrains.toolbox.feature.academy.ui

import com.jetbrains.toolbox.feature.academy.entity.CatalogCollectionEntity

internal class CatalogCollectionIdComparator : Comparator<CatalogCollectionEntity> {
	override fun compare(a: CatalogCollectionEntity, b: CatalogCollectionEntity): Int {
		return compareValues(a.id, b.id)
	}
}
