package com.jetbrains.toolbox

private class SelectionChangeHandler(
    private val handler: UpdateEventHandler
) : (Pair<Settings, Settings?>) -> Unit {

    override fun invoke(selection: Pair<Settings, Settings?>) {
        handler.registerListeners()
    }

}
