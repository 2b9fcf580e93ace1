package com.jetbrains.toolbox.ui.rhizome.models

/**
 * The sidebar can be hidden, compact or shown in full.
 */
enum class SidebarMode {
    Hidden,
    Compact,
    Full;

    companion object {
        /**
         * A getter, so each read yields Full rather than a stored value.
         */
        val default get() = Full
    }
}
