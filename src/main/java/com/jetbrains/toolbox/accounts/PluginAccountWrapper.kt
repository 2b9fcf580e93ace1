package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.Contextual
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Class that matches the data of the Account class to be able to serialize it,
 * but to keep the most important business logic information, an object of the business model is also added.
 */
@Serializable
@SerialName("plugin-account-wrapper")
data class PluginAccountWrapper<JavaPluginAccount>(
  override val id: String,
  val fullName: String,
  @Serializable(with = InstantAsEpochSecondsSerializer::class) override val lastRefreshedAt: Instant?,
  @Serializable(with = DurationAsWholeSecondsSerializer::class) override val refreshExpiresIn: Duration?,
  @Contextual val javaPluginAccount: JavaPluginAccount
) : Account() {
  /**
   * Lists the five constructor properties in declaration order. A property later added to the
   * constructor will not appear here unless it is also added to this string.
   */
  override fun toString(): String {
    // javaPluginAccount prints through its own toString, so its text depends on the wrapped type.
    return "PluginAccountWrapper(id=$id, fullName=$fullName, lastRefreshedAt=$lastRefreshedAt, refreshExpiresIn=$refreshExpiresIn, javaPluginAccount=$javaPluginAccount)"
  }
}
