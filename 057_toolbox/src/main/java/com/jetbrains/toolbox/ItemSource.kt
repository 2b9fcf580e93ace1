/*
 * Base for item sources: subclasses handle onModelChanged and refresh, publish results by
 * replacing itemsRef and emit an UpdateReason2 on updateSubject, which readers see through items
 * and updateFlow.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicReference

abstract class ItemSource {
  abstract fun onModelChanged(model: FeedState)
  abstract fun refresh()

  val items: List<Project>
    get() = itemsRef.get()
  val updateFlow: Subscribable<UpdateReason2>
    get() = updateSubject.asSubscribable()

  protected val updateSubject: Signal<UpdateReason2> = Signal<UpdateReason2>()
  protected val itemsRef: AtomicReference<List<Project>> = AtomicReference(emptyList<Project>())
}
