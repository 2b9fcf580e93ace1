package com.jetbrains.toolbox.ui.components.gateway

/**
 * Closing sits between Opened and Closed so the close animation can still draw.
 */
internal enum class OpenState {
    /**
     * The combo is closed and no item is currently drawn.
     */
    Closed,

    /**
     * The item is in close transition. An item might be drawn to animate close effect and will be drawn until [Closing]
     * -> [Closed] transition happens.
     */
    Closing,

    /**
     * The combo items are opened and visible. The [Opened] state can be expected only if [Closed]->[Opened]
     * transition happen.
     */
    Opened
}
