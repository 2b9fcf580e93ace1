/*
 * Callback that ignores the ChannelLocation it receives and calls handler.registerListeners() each
 * time.
 */
package com.jetbrains.toolbox

private class ModelChangeHandler(
    private val handler: UpdateEventHandler
) : (ChannelLocation) -> Unit {

    override fun invoke(location: ChannelLocation) {
        handler.registerListeners()
    }

}
