package com.jetbrains.toolbox.ui.page.components

/**
 * One section of the page's navigation layout: its [key], its item keys in navigation order
 * ([itemKeys]), and whether it has a header ([hasHeader]).
 */
internal data class PageNavSection(
  val key: Any,
  val itemKeys: List<Any>,
  val hasHeader: Boolean,
)
