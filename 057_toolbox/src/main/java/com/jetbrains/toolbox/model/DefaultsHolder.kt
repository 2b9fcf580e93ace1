/*
 * Exposes ApplicationChannel.EMPTY as DEFAULT from a class that cannot be constructed outside
 * itself.
 */
package com.jetbrains.toolbox.model

internal class DefaultsHolder private constructor() {
    val DEFAULT: ApplicationChannel
        get() = ApplicationChannel.EMPTY
}
