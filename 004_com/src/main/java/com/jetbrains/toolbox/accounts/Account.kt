/*
 * Sealed serializable account base; expired is true only when refreshExpiresIn equals zero, never
 * when it is null.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable
import kotlin.time.Duration

@Serializable
sealed class Account {
    abstract val id: String
    abstract val refreshExpiresIn: Duration?

    val expired: Boolean
        get() = refreshExpiresIn?.let { it == Duration.ZERO } ?: false
}
