package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

/**
 * Accepts an application type only when every given filter accepts it.
 */
public class AllOfFilter(private vararg val filters: ItemFilter) : ItemFilter() {

  override fun acceptsApplicationType(@NotNull applicationType: String): Boolean {
    val myIt: Array<out ItemFilter> = filters
    for (element in myIt) {
      if (!element.acceptsApplicationType(applicationType)) {
        return false
      }
    }
    return true
  }
}
