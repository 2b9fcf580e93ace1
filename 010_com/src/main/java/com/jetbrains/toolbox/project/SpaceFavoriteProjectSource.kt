/*
 * Serializable HostedProjectSource holding an account ID and instance URL, written under the type
 * name "space-favorite" when encoded polymorphically.
 */
package com.jetbrains.toolbox.project

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("space-favorite")
data class SpaceFavoriteProjectSource(
    val accountId: String,
    val instanceUrl: String,
) : HostedProjectSource
