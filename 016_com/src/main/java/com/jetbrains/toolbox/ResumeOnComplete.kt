/*
 * Starts the stored task session each time it is invoked, ignoring its Unit argument.
 */
package com.jetbrains.toolbox

internal class ResumeOnComplete(private val session: TaskHandle) : (Unit) -> Unit {
    override fun invoke(p1: Unit) {
        session.start()
    }
}
