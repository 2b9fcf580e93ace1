package jewel.icons

/**
 * The receiver of the kit's icons: each icon is an extension property, `Icon.Blog`.
 */
object Icon
