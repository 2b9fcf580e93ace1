package com.jetbrains.toolbox

import com.jetbrains.toolbox.desktop.Point

/**
 * This is a class for injections for showing modal popup in the UI.
 */
interface PopupWindows {

    suspend fun showDummyPopup()

    /**
     * With a null point, placement is left to the implementation.
     */
    suspend fun showProjectPopup(projectPath: String, point: Point? = null)
}
