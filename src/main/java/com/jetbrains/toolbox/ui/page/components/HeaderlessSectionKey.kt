package com.jetbrains.toolbox.ui.page.components

/**
 * Key for a section that has no header; distinct per index.
 */
internal data class HeaderlessSectionKey(val index: Int)
