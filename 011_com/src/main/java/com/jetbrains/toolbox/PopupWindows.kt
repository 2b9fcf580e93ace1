/*
 * Declares the popup windows that a UI implementation must be able to show.
 */
package com.jetbrains.toolbox

interface PopupWindows {
    fun showDummyPopup()

    fun showProjectPopup(projectId: String, point: Point? = null)
}
