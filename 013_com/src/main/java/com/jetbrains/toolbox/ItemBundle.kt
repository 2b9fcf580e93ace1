/*
 * Pairs an installed tool with a list of config items, and totalSize adds up the timeout of every
 * item.
 */
package com.jetbrains.toolbox

data class ItemBundle(val source: InstalledTool, val items: List<ConfigWrapper>) {

  val totalSize: Long
    get() {
      var totalSize = 0L
      for (item in items) {
        totalSize += item.timeout
      }
      return totalSize
    }
}
