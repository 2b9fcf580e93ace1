/*
 * Hands the stored project and the item's current value to onTransfer on the handler it is invoked
 * with.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal class ItemInstaller(
    private val project: ChannelInfo2,
    private val item: AppUpdateState
) : Lambda<Unit>(1), Function1<AbstractItemHandler, Unit> {
  override fun invoke(context: AbstractItemHandler) {
    context.onTransfer(project, item.current)
  }
}
