/*
 * Accepts an application type only when UpdateManager.filter does not match it.
 */
package com.jetbrains.toolbox

internal class ApplicationTypeFilter : ApplicationFilter() {
  override fun acceptsType(applicationType: String): Boolean {
    return !(UpdateManager.filter.matches(applicationType))
  }
}
