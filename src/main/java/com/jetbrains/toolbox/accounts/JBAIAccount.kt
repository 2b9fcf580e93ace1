/*
 * Combines a JetBrains account with a license ID to make an Account, copying its name, last
 * refresh time and refresh lifetime from the wrapped account when it is constructed.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration

/**
 * JBAI account derived from a [JetBrainsAccount] and a license, usable by Toolbox as an [Account]
 */
@Serializable
@SerialName("jba-ai-account")
data class JBAIAccount(
    val jba: JetBrainsAccount,
    val licenseId: String,
) : Account() {
    /**
     * Joins the two IDs with a hyphen, so account "a1" with license "L9" gives "a1-L9".
     */
    override val id: String = "${jba.id}-$licenseId"

    val fullName: String = jba.fullName

    /**
     * Written as epoch seconds by the named serializer.
     */
    @Serializable(with = InstantAsEpochSecondsSerializer::class)
    override val lastRefreshedAt: Instant? = jba.lastRefreshedAt

    /**
     * Written as whole seconds by the named serializer.
     */
    @Serializable(with = DurationAsWholeSecondsSerializer::class)
    override val refreshExpiresIn: Duration? = jba.refreshExpiresIn
}
