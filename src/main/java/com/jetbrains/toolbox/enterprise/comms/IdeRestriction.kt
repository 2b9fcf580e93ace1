package com.jetbrains.toolbox.enterprise.comms

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * A restriction of the given [kind] with a [deadline] and a human-readable [description].
 */
@Serializable
data class IdeRestriction(
    val description: String,
    val deadline: Instant,
    val kind: IdeRestrictionKind = IdeRestrictionKind.UNKNOWN
)
