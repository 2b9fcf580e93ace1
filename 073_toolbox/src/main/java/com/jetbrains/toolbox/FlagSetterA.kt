/*
 * Invoking sets the shared BooleanRef to true, so every holder of that ref sees the change.
 * Repeated calls leave it true.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.UpdateInfo
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.y1

internal class FlagSetterA(
  private val applier: PatchApplier,
  private val counter: y1,
  private val items: List<*>,
  private val handler: UpdateInfo,
  private val flag: BooleanRef,
) : () -> Unit {
  override fun invoke() = markDone()
  fun markDone() {
        flag.element = true
    }
}
