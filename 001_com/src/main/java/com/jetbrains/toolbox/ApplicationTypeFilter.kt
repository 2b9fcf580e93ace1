/*
 * Accepts an application type only when ItemUpdater.typeMatcher does not match it.
 */
package com.jetbrains.toolbox

class ApplicationTypeFilter : ItemFilter() {

  override fun acceptsApplicationType(applicationType: String): Boolean {
    return !ItemUpdater.typeMatcher.matches(applicationType)
  }
}
