package com.jetbrains.toolbox.ui.page.components

/**
 * DSL receiver for building the page's navigation sections.
 *
 * Each section contributes its own item keys to the arrow-key navigation order. [section] adds a
 * section with a header, [items] a headerless one. A section whose `itemKeys` is empty contributes
 * nothing and is silently omitted.
 */
public class PageNavigationBuilder {
  internal val sections: MutableList<PageNavSection> = mutableListOf()

  public fun section(key: Any, itemKeys: List<Any>) {
    if (itemKeys.isNotEmpty()) sections += PageNavSection(key, itemKeys, hasHeader = true)
  }

  public fun items(itemKeys: List<Any>) {
    // The key is built from the count of sections already kept. Empty lists are never added, so
    // each headerless section gets a distinct key.
    if (itemKeys.isNotEmpty()) sections += PageNavSection(HeaderlessSectionKey(sections.size), itemKeys, hasHeader = false)
  }
}
