/*
 * Holds a name paired with a string value, plus a shared empty instance.
 */
package com.jetbrains.toolbox

internal data class NamedValue(val name: String, val value: String) {
    companion object {
        /**
         * Lets Java callers read EMPTY as a static getter on NamedValue.
         */
        @JvmStatic
        val EMPTY = NamedValue("", "")
    }
}
