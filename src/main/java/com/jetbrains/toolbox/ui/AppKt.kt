@file:JvmName("AppKt")

package com.jetbrains.toolbox.ui

import java.awt.Dimension
import java.awt.Point
import javax.swing.JFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job

fun keepEventQueue(coroutineScope: CoroutineScope) {
    /*
     * Keeps an invisible, off-screen AWT frame around so the AWT event queue stays alive
     * even when no other AWT window is open. The frame is disposed when the scope completes.
     */
    val frame = JFrame()
    // Hiding instead of disposing on close keeps the frame usable until the scope ends.
    frame.defaultCloseOperation = JFrame.HIDE_ON_CLOSE
    frame.size = Dimension(0, 0)
    // Placed far off-screen so it cannot be seen even if it is ever made visible.
    frame.location = Point(-1_000_000, -1_000_000)
    frame.isVisible = false
    frame.addNotify()

    // Runs on normal completion, cancellation or failure. The scope must hold a Job, or .job
    // throws IllegalStateException.
    coroutineScope.coroutineContext.job.invokeOnCompletion {
        frame.dispose()
    }
}
