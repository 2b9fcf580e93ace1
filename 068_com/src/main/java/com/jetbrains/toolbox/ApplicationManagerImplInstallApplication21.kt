/*
 * A suspending block that, when run, records the root item of a remote entry as installed through
 * the application manager's storage.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.tools.model.Freshness
import kotlinx.coroutines.CoroutineScope

internal class ApplicationManagerImplInstallApplication21(
  private val remote: ApplicationManagerModelRemoteEntry,
  private val applicationManagerImpl: ApplicationManagerImpl
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The root item's application type and launch date select which tool freshness entry is set to
    // Installed.
    remote.rootItem.let { rootItem ->
      applicationManagerImpl.storageManager.setToolFreshness(
        rootItem.applicationType,
        rootItem.launchDate,
        Freshness.Installed)
    }
  }
}
