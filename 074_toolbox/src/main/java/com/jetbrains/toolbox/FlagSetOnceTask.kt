/*
 * Holds a PatchApplier, state, list and Artifact2 target, but running it only sets flag.a to true
 * and touches nothing else.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import kotlin.jvm.internal.AP
import kotlin.jvm.internal.AS

internal class FlagSetOnceTask(
  private val patchApplier: PatchApplier,
  private val state: AS,
  private val list: List<*>,
  private val target: Artifact2,
  private val flag: AP
) : () -> Unit {
  override fun invoke() {
    setFlag()
  }

  fun setFlag() {
    flag.a = true
  }
}
