/*
 * Ignores the pair it receives and calls subscribe on its owner.
 */
package com.jetbrains.toolbox

internal class ChangeHandler(val owner: ToolState) : (Pair<Entry, Entry>) -> Unit {
    override fun invoke(entry: Pair<Entry, Entry>) {
        owner.subscribe()
    }
}
