/*
 * Invoking it emits owner.projectSource to the sink from owner.outer.projectSink().
 */
package com.jetbrains.toolbox

import c.a.Cn

internal class SyncStepLambda(private val `owner`: SyncProjectListContinuation) {
    public suspend operator fun invoke(scope: Cn) {
      owner.outer.projectSink().emit(owner.projectSource)
  }
}
