/*
 * Wraps a Resource as a one-argument callback that ignores its Unit argument and closes the
 * resource.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import resource.Resource

internal class CloseAction(
  private val target: Resource
) : Lambda<Unit>(1), (Unit) -> Unit {

    override fun invoke(unit: Unit) {
        target.close()
    }
}
