/*
 * Opens a test window and a test dialog through the injected ComposeWindowManager, and both show
 * the same composable content. Each call passes a WindowId, a DpSize and a title, along with a
 * lambda that receives the WindowEntity and hands it to testContent. That content reads the
 * entity's state size and focus flag to print them.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.jetbrains.toolbox.TestWindowsProvider
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.ui.components.layout.views.ViewTopSpacer

class TestWindowsProviderImpl(private val windowManager: ComposeWindowManager) : TestWindowsProvider {

  override suspend fun showTestWindow() {
    // Shows a square 600 by 600 dp window.
    windowManager.showWindow(
      id = WindowId("TestWindow"),
      size = DpSize(600.dp, 600.dp),
      title = "Test Window",
    ) { descriptor -> testContent(descriptor) }
  }

  override suspend fun showTestDialog() {
    // Shows a dialog that is shorter than the test window, at 600 by 450 dp.
    windowManager.showDialog(
      id = WindowId("TestDialog"),
      size = DpSize(600.dp, 450.dp),
      title = "Test Dialog",
    ) { descriptor -> testContent(descriptor) }
  }

  @Composable
  private fun testContent(descriptor: WindowEntity) {
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        ViewTopSpacer()
      }

      // fillMaxSize lets this row take the column's remaining height, so CenterVertically places
      // the texts midway below the spacer row.
      Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
          Text("My size is ${descriptor.state.size.width} x ${descriptor.state.size.height}", fontSize = 2.em)
          Text("I am ${if (descriptor.isFocused) "focused" else "not focused"}", fontSize = 2.em)
        }
      }
    }
  }
}
