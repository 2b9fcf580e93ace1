/*
 * Fills a page's filter slot with the course catalog filter control, drawn inside the slot's flow
 * row and bound to the catalog filter state given at construction.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.feature.academy.ui.components.CourseCatalogFilter
import com.jetbrains.toolbox.feature.academy.ui.data.CatalogFilter
import com.jetbrains.toolbox.ui.layout.spec.PageFiltersSlot

private class HeaderFilters(private val catalogFilter: CatalogFilter) : PageFiltersSlot {
    @Composable
    override fun FlowRowScope.render() {
        CourseCatalogFilter(catalogFilter)
    }
}
