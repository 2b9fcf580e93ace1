/*
 * Splits a boolean-string pair and passes both values, packed into one object, to addStateFor on
 * the given dispatcher.
 */
package com.jetbrains.toolbox

private class BoolStringForwarder(private val commandDispatcher: CommandDispatcher): (Pair<Boolean, String>) -> Unit {
    override fun invoke(x: Pair<Boolean, String>) {
        val b = x.first
        val s = x.second
        CommandDispatcher.addStateFor(commandDispatcher, "", objectOf(
            "" to b,
            "" to s
        ))
    }
}
