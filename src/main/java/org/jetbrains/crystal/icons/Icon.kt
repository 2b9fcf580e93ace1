package org.jetbrains.crystal.icons

/**
 * The receiver of the kit's icons: each icon is an extension property, `Icon.Expand`.
 */
object Icon

/** The caret drawn after a label whose button opens a menu below it. */
const val Caret: String = "\u25BE"
