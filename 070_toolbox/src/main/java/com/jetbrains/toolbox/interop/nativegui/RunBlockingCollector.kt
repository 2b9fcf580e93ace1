/*
 * Converts the registry's values with pz.j, then hands the result and the held Api to
 * InteropHandler.handle.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.CoroutineScope
import com.jetbrains.toolbox.Api
import com.jetbrains.toolbox.Registry
import kotlin.b.pz
import kotlin.jvm.internal.Ref

internal class RunBlockingCollector(
  private val registry: Registry,
  private val dispatcherHolder: Ref.ObjectRef<Api>,
) {
  suspend fun invoke(scope: CoroutineScope) {
    val toolboxSettings = pz.j(registry.getValues())
    // The shared reference is read at call time, so the Api stored there most recently is used.
    val api = dispatcherHolder.element
    InteropHandler.handle(toolboxSettings, api)
  }
}
