/*
 * Turns one version part into a numeric component when it reads as an Int, and a text component
 * otherwise.
 */
package com.jetbrains.toolbox

sealed class VersionComponent : Comparable<VersionComponent> {

    companion object {
        fun parse(text: String): VersionComponent {
            // toIntOrNull returns null beyond Int range, so a part such as 99999999999 becomes a
            // string component that ranks below every number.
            return text.toIntOrNull()?.let { IntVersionComponent(it) } ?: StringVersionComponent(text)
        }
    }
}
