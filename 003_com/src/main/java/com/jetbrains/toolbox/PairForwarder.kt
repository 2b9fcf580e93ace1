/*
 * Forwards both halves of a resource pair to addStateFor on the given dispatcher, packed into one
 * object.
 */
package com.jetbrains.toolbox

private class PairForwarder(private val commandDispatcher: CommandDispatcher): (ResourcePair) -> Unit {
    override fun invoke(w: ResourcePair) {
        CommandDispatcher.addStateFor(commandDispatcher, "", objectOf(
            "" to w.first,
            "" to w.second
        ))
    }
}
