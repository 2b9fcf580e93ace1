package org.jetbrains.crystal.icons

/**
 * The receiver of the kit's icons: each icon is an extension property, `Icon.Expand`.
 */
object Icon
