package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import kotlin.time.Duration
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * An account of the IDE Services server at [tbeServerUrl].
 */
@Serializable
@SerialName("toolbox-enterprise")
data class ToolboxEnterpriseAccount(
  override val id: String,
  val fullName: String,
  val tbeServerUrl: String,
  val email: String? = null,
  val role: String? = null,
  @Serializable(with = InstantAsEpochSecondsSerializer::class)
  override val lastRefreshedAt: Instant? = null,
  @Serializable(with = DurationAsWholeSecondsSerializer::class)
  override val refreshExpiresIn: Duration? = null,
) : Account() {
  val isAdmin: Boolean get() = role.equals(ADMIN_ROLE, ignoreCase = true)

  companion object {
    private const val ADMIN_ROLE = "ADMIN"

    /**
     * Reads the user profile the server answers for its users/me request: the id is required; the
     * name falls back to the username, then the email, then the id.
     */
    fun fromUserDetails(json: String, tbeServerUrl: String): ToolboxEnterpriseAccount {
      val user = Json.parseToJsonElement(json).jsonObject
      fun field(name: String): String? = (user[name] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

      val id = field("id") ?: throw IllegalArgumentException("The user details have no id")
      val email = field("email")
      return ToolboxEnterpriseAccount(
        id = id,
        fullName = field("fullName") ?: field("name") ?: field("username") ?: email ?: id,
        tbeServerUrl = tbeServerUrl,
        email = email,
        role = field("role"),
      )
    }
  }
}

/**
 * An IDE Services account of a JetBrains employee, told the same way as [JetBrainsAccount.isInternal]: by its email.
 */
val ToolboxEnterpriseAccount.isInternal: Boolean
  get() = email?.endsWith("@jetbrains.com", ignoreCase = true) == true
