package com.jetbrains.toolbox.ui.views.wide.plugins

// Resolves the content type of the item at a given list index.
class PluginsPageItemContentType<T>(private val contentType: (T) -> Any?, private val items: List<T>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index falls outside 0 until items.size.
        return contentType(items[index])
    }
}
