/*
 * Shows small popup windows through the compose window manager. Both popup methods delegate to
 * showPopup with a fixed id, size and position, and each kind always passes the same constant id.
 * The project popup first loads a welcome-screen model keyed by the project path and then renders
 * it.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import com.jetbrains.toolbox.PopupWindows
import com.jetbrains.toolbox.WelcomeScreenManager
import com.jetbrains.toolbox.desktop.Point
import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.ui.views.ide.Welcome

class PopupWindowsImpl(private val windowManager: ComposeWindowManager, private val welcomeScreenManager: WelcomeScreenManager) : PopupWindows {

    override suspend fun showDummyPopup() {
        showPopup(DummyPopupId, DpSize(200.dp, 200.dp), WindowPosition(0.dp, 0.dp)) {
            Text("Dummy", Modifier.background(Color.Magenta).fillMaxSize())
        }
    }

    /**
     * The project path is wrapped as a channel id to look up the model.
     */
    override suspend fun showProjectPopup(projectPath: String, point: Point?) {
        val model = welcomeScreenManager.getModel(ChannelId(projectPath))

        // The popup sits 30 dp below the given point. For example, point (100, 40) gives (100 dp,
        // 70 dp). A null point places it at (0 dp, 0 dp). The point's coordinates are used
        // directly as dp.
        showPopup(ProjectPopupId, DpSize(350.dp, 500.dp), WindowPosition((point?.x ?: 0).dp, ((point?.y?.plus(30)) ?: 0).dp)) {
            Welcome(model)
        }
    }

    /**
     * Every popup is shown with an empty title, so only its id, size, position and content differ
     * between calls.
     */
    suspend fun showPopup(
    id: WindowId,
    size: DpSize,
    position: WindowPosition,
    content: @Composable () -> Unit
    ) {
        // Popups have no title bar, cannot be resized and stay above other windows.
        windowManager.showWindow(
            id = id,
            size = size,
            position = position,
            title = "",
            undecorated = true,
            resizable = false,
            alwaysOnTop = true,
        ) { _ ->
            content()
        }
    }

    companion object {
        private val DummyPopupId = WindowId("DummyPopup")
        private val ProjectPopupId = WindowId("ProjectPopup")
    }
}
