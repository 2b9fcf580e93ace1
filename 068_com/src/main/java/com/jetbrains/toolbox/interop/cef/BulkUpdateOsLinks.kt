/*
 * Suspend wrapper that forwards a call to ApplicationManagerImpl.bulkUpdateOSLinks.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl

suspend fun bulkUpdateOsLinks(applicationManager: ApplicationManagerImpl) {
  applicationManager.bulkUpdateOSLinks()
}
