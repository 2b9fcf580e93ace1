/*
 * Lists the fixed set of shortcut triggers that ShortcutBuilder.bind accepts, each paired with a
 * private hyphenated string id; the @Serializable annotation lets kotlinx.serialization encode
 * these values.
 */
package com.jetbrains.toolbox.platform.actions

import kotlinx.serialization.Serializable

@Serializable
enum class CommonTrigger(
    private val id: String,
) {
    ZoomIn("zoom-in"),
    ZoomOut("zoom-out"),
    ResetZoom("reset-zoom"),
    SectionHide("section-hide"),
    QuitApp("quit-app"),
    WindowMinimize("window-minimize"),
    WindowFill("window-fill"),
    WindowCenter("window-center"),
    WindowLeftHalf("window-left-half"),
    WindowRightHalf("window-right-half"),
    WindowTopHalf("window-top-half"),
    RemoveWorkspace("remove-workspace"),
    WindowBottomHalf("window-bottom-half"),
}
