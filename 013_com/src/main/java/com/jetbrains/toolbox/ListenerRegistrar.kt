/*
 * On each invoke, launches an UpdateScanner built around this registrar through CoroutineLauncher
 * and ignores the Unit argument.
 */
package com.jetbrains.toolbox

internal class ListenerRegistrar(
  val manager: ToolManager,
) : (Unit) -> Unit {
  override fun invoke(unit: Unit) {
    register(unit)
  }

  fun register(unit: Unit) {
    CoroutineLauncher.launch(UpdateScanner(this))
  }
}
