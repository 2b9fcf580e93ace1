/*
 * Holds a catalog collection's name and its course ids, built from the client DTO.
 */
package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.feature.academy.client.CatalogCollectionDto

data class CatalogCollectionData(
    val name: String,
    val courseIds: Set<String>,
)

/**
 * Each course contributes its externalId, and duplicates collapse into one entry.
 */
fun CatalogCollectionDto.toCatalogCollectionData() = CatalogCollectionData(
    name = name,
    courseIds = courses.map { it.externalId }.toSet()
)
