/*
 * Defines a serializable Space user account, written under the type name space-account. Its id has
 * no backing field: it is built from the username and the instance URL on each read. fullName
 * joins the first and last names.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user of the Space organization at [instanceUrl].
 */
@Serializable
@SerialName("space-account")
data class SpaceAccount(
  val firstName: String,
  val lastName: String,
  val username: String,
  val organizationName: String,
  val organizationLogo: String? = null,
  val instanceUrl: String,
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  override val lastRefreshedAt: Instant? = null,
  @Serializable(with = DurationAsWholeSecondsSerializer::class)
  override val refreshExpiresIn: Duration? = null,
) : Account() {
  /**
   * One user name is unique within its organization only.
   */
  override val id: String get() = "$username@$instanceUrl"

  /**
   * Trimming drops the space left by an empty part: firstName "Ann" and lastName "" give "Ann".
   */
  val fullName: String get() = "$firstName $lastName".trim()
}
