/*
 * Pairs an optional settings header with a serializable list of catalog entries.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class Catalog(
    private val header: AppSettings?,
    private val items: List<CatalogItem>
)
