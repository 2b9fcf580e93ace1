/*
 * Declares an enum whose only constant is Extension.
 */
package com.jetbrains.toolbox.tools

internal enum class DefaultDeserializer {
    Extension
}
