package com.jetbrains.toolbox

/**
 * Accepts every application type except the one UpdateManager treats as itself.
 */
class UpdateManagerApplicationsFilter : ApplicationFilter() {

  override fun accept(applicationType: String): Boolean {
    return !UpdateManagerImpl.isSelf(applicationType)
  }
}
