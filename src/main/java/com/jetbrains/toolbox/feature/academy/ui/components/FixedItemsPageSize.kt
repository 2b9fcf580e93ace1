package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PageSize
import androidx.compose.ui.unit.Density

/**
 * Page size that fits [itemsSize] whole pages, with spacing between them, into the available space.
 *
 * @param itemsSize How many items are planned to be placed.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class FixedItemsPageSize(private val itemsSize: Int) : PageSize {
  override fun Density.calculateMainAxisPageSize(
    availableSpace: Int,
    pageSpacing: Int
  ): Int {
    // Requires itemsSize >= 1. Integer division drops the remainder: 1000 space, 16 spacing, 3
    // items gives (1000 - 32) / 3 = 322.
    return (availableSpace - pageSpacing * (itemsSize - 1)) / itemsSize
  }
}
