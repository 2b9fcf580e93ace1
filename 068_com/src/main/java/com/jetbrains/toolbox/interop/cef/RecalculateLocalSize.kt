/*
 * Recalculates disk usage for the model's local entries and suspends until that recalculation
 * finishes.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerModel

internal suspend fun recalculateLocalSize(
  applicationDiskUsage: ApplicationDiskUsageImpl,
  applicationManagerModel: ApplicationManagerModel
) {
  applicationDiskUsage.recalculateSize(applicationManagerModel.localEntries)
}
