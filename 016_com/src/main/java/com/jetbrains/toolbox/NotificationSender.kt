/*
 * Posts a TrayBootstrap text message with a fixed title and tooltip on the controller's state bus.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.nativegui.TrayBootstrap

private class NotificationSender(private val controller: ToolboxController) : (Point2) -> Unit {
    override operator fun invoke(paramName: Point2) {
        // The action holds the point's x and y joined by a space, so a point (3, 7) gives "3 7".
        controller.stateBus.post(TrayBootstrap.buildTextMessage(title = strings[0], tooltip = strings[1], action = "${paramName.x} ${paramName.y}"))
    }

    companion object {
        private val strings by obfuscatedStrings()
    }
}
