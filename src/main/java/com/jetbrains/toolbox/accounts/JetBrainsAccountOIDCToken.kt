/*
 * Holds user account fields decoded from JSON with kotlinx.serialization, mapping snake_case keys
 * to Kotlin properties and defaulting the optional ones to null.
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * The sub, jbaLogin and accountUid fields have no defaults, so decoding fails when any is absent;
 * accountUid is read from either "user_id" or "account_uid".
 */
@Serializable
class JetBrainsAccountOIDCToken(
  val sub: String,
  @SerialName("full_name") val fullName: String? = null,
  @SerialName("jba_login") val jbaLogin: String,
  @SerialName("account_id") val accountId: String? = null,
  @JsonNames("user_id", "account_uid") val accountUid: String,
  val email: String? = null,
  @SerialName("linked_emails") val linkedEmails: List<String>? = null
)
