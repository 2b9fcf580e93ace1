package ai.grazie.utils.jwt

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * A JSON web token as a string; its claims are read from the payload (the signature is not
 * checked: the issuer checks it).
 */
class JWTToken(val token: String) {
  /** The payload's claims. */
  val claims: JsonObject by lazy {
    val parts = token.split('.')
    require(parts.size >= 2) { "Not a JWT token" }
    val payload = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL).decode(parts[1])
    Json.parseToJsonElement(payload.decodeToString()) as JsonObject
  }

  /** When the token expires (the "exp" claim). */
  val expiration: Time
    get() = Time(checkNotNull(claims["exp"]) { "The token has no expiration" }.jsonPrimitive.long * 1000)

  /** A point in time, in milliseconds since the epoch. */
  data class Time(val millis: Long)
}
