/*
 * Lists the kinds of tag, each paired with the raw name string used for it.
 */
package org.jetbrains.crystal

internal enum class TagName(val rawName: String) {
    Text(""),
    Preformatted("pre"),
    Bold("b"),
    Url("url"),
    Link("link"),
    Icon("icon"),
}
