/*
 * One stage of log collection. A stage has a title and an applicability check, and `collect`
 * returns a path or null.
 */
package com.jetbrains.toolbox.gateway.deploy.logs

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.MutableStateFlow
import okio.Path

interface LogCollectionStep {
  val title: LocalizableString

  /**
   * Steps that don't override this always run.
   */
  suspend fun isApplicable(): Boolean = true

  suspend fun collect(progress: MutableStateFlow<Float>): Path?
}
