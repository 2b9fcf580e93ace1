/*
 * Sealed serializable account base whose expired flag is true only when refreshExpiresIn equals
 * zero.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.Serializable
import kotlin.time.Duration

@Serializable
sealed class Account {
    abstract val id: String

    abstract val refreshExpiresIn: Duration?

    val expired get() = refreshExpiresIn == Duration.ZERO
}
