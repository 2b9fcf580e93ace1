/*
 * Folds per-content-type declarations into two ordered, duplicate-free handler lists, and every
 * default also lands in the full list.
 */
package com.jetbrains.toolbox.interop.terminal

/**
 * Merges macOS default and non-default terminal declarations into ordered handler sets.
 */
internal fun mergeMacTerminalHandlers(
  handlersByContentType:
    List<MacContentTypeHandlers>
): MacTerminalHandlers {
  // Insertion order is kept, and equal handlers are added once.
  val defaults = LinkedHashSet<MacTerminalHandler>()
  val handlers = LinkedHashSet<MacTerminalHandler>()
  for ((contentType, defaultBundleId, nonDefaultBundleIds) in
    handlersByContentType) {
    for (bundleId in nonDefaultBundleIds.filter(String::isNotBlank)) {
      handlers.add(MacTerminalHandler(bundleId, contentType))
    }
    // Example: default x with non-defaults [y, ""] gives handlers [y, x] and defaults [x].
    if (defaultBundleId != null && defaultBundleId.isNotBlank()) {
      val handler = MacTerminalHandler(defaultBundleId, contentType)
      defaults.add(handler)
      handlers.add(handler)
    }
  }
  return MacTerminalHandlers(defaults.toList(), handlers.toList())
}
