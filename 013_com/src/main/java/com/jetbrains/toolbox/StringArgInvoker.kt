/*
 * Removes the entry named by arg from each Entry it is invoked with.
 */
package com.jetbrains.toolbox

internal class StringArgInvoker(val arg: String) : (Entry) -> Unit {
    override fun invoke(settings: Entry) {
        settings.removeEntry(arg)
    }
}
