/*
 * Shows the Toolbox window when a ShowWindow UI event arrives.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.UIEvent
import com.jetbrains.toolbox.demo.ToolboxWindow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowWindowCollector(private val window: ToolboxWindow) : FlowCollector<UIEvent> {
  override suspend fun emit(value: UIEvent) {
    // Every other UIEvent value is dropped without any effect.
    if (value == UIEvent.ShowWindow) {
      window.show()
    }
  }
}
