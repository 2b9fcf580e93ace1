/*
 * Ignores its Unit argument and calls start on the controller it was built with.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class JobReleaser(private val owner: DownloadController) : Lambda<Unit>(1),
    Function1<Unit, Unit> {
  override fun invoke(unit: Unit) {
    owner.start()
  }
}
