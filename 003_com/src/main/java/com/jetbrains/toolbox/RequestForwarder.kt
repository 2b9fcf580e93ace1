/*
 * Passes each fR value unchanged to addStateFor on the given command dispatcher.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

private class RequestForwarder(private val commandDispatcher: CommandDispatcher): (fR) -> Unit {
    override fun invoke(r: fR) {
        CommandDispatcher.addStateFor(commandDispatcher, "", r)
    }
}
