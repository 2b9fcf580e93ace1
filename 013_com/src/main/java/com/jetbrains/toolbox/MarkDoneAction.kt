/*
 * Callback that sets the shared status flag to true when it runs, so any code holding the same
 * BooleanRef can see that the action has run.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.ZPM

internal class MarkDoneAction(private val controller:TaskController,
                              private val state:ZPM,
                              private val items:List<*>,
                              private val config:ConfigWrapper,
                              val status:Ref.BooleanRef
) : () -> Unit {

  override fun invoke() {
    // Repeated calls leave the flag true.
    status.element = true
  }
}
