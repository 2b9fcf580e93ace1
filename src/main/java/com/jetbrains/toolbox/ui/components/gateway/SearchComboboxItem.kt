/*
 * Holds one search combobox entry: its label, an optional value and row groups.
 */
package com.jetbrains.toolbox.ui.components.gateway

import com.jetbrains.toolbox.api.ui.components.RowGroup

data class SearchComboboxItem(
    val label: String,
    val value: String?,
    val content: List<RowGroup>
)
