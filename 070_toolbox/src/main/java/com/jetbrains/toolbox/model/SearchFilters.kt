/*
 * Holds search filter settings; every field has a default, so SearchFilters() needs no arguments.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs

@Gs
data class SearchFilters(
    @Gr("application_type") val applicationType: String? = null,
    @Gr("quality_filter") val qualityFilter: Header = Header.default(),
    @Gr("version_filter") var versionFilter: ProductOrder? = null,
    @Gr("skipped_filter") val skippedFilters: MutableList<String> = mutableListOf()
)
