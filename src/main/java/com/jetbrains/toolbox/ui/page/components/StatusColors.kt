package com.jetbrains.toolbox.ui.page.components

import org.jetbrains.crystal.ThemeColor

/** The colors of a page status pill: the dot's [accent], the label's [text] and the pill's [background]. */
internal class StatusColors(val accent: ThemeColor, val text: ThemeColor, val background: ThemeColor)
