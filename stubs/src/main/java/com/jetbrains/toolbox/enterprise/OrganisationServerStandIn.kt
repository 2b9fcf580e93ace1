// Stand-in for an organisation's IDE Services server (an outside host): machine config, PKCE sign-in, tokens, user, Toolbox settings.
package com.jetbrains.toolbox.enterprise

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * `OrganisationServerStandIn PORT --company=NAME --user=EMAIL --name=FULL_NAME [--role=USER] --min-version=BUILD
 * [--toolbox-settings=JSON] [--blocking-authorization]`: serves on localhost:PORT. The login page signs in the one
 * user it was started with; every code and token is its own, made at random, checked on use and kept while it runs.
 */
object OrganisationServerStandIn {
  private class User(val id: String, val email: String, val fullName: String, val role: String)
  private class PendingCode(val challenge: String, val state: String)

  private val random = SecureRandom()
  private val codes = ConcurrentHashMap<String, PendingCode>()
  private val accessTokens = ConcurrentHashMap<String, User>()
  private val refreshTokens = ConcurrentHashMap<String, User>()

  @JvmStatic
  fun main(args: Array<String>) {
    val port = args.first().toInt()
    val options = args.drop(1).associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "true") }
    fun option(name: String) = options[name] ?: error("--$name is required")
    val serverUrl = "http://localhost:$port"
    val machineConfig = buildJsonObject { put("tbeServerUrl", serverUrl); put("companyName", option("company")) }.toString()
    val user = User(UUID.randomUUID().toString(), option("user"), option("name"), options["role"] ?: "USER")
    val toolboxSettings = Json.parseToJsonElement(options["toolbox-settings"] ?: "{}")

    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/") { exchange ->
      try {
        val path = exchange.requestURI.path
        println("${exchange.requestMethod} $path")
        when {
          path == "/machine-config.json" || path == "/api/machine-config" -> exchange.answer(200, machineConfig)
          // Unlike a real organisation's sign-in, no one is asked who they are: each call at once
          // gets a fresh code for the one user the server was started with, tied to the given
          // challenge and state.
          path == "/api/login" -> {
            val query = exchange.query()
            val code = newSecret()
            codes[code] = PendingCode(query.getValue("challenge"), query.getValue("state"))
            exchange.responseHeaders.add("Location", "jetbrains://toolbox/enterprise/auth?code=$code&state=${query["state"]}")
            exchange.answer(302, "")
          }
          path == "/api/login/token" -> {
            val body = exchange.jsonBody()
            val pending = codes.remove(body.string("code"))
            val verifier = body.string("verifier")
            val challenge = verifier?.let { sha256Base64Url(it) }
            if (pending == null || pending.state != body.string("state") || pending.challenge != challenge) {
              exchange.answer(400, """{"error": "invalid_grant"}""")
            } else {
              exchange.answer(200, issueTokens(user))
            }
          }
          path == "/api/login/refresh" -> {
            val owner = exchange.jsonBody().string("refresh_token")?.let { refreshTokens.remove(it) }
            if (owner == null) exchange.answer(400, """{"error": "invalid_grant"}""") else exchange.answer(200, issueTokens(owner))
          }
          path == "/api/unauthorized-config" ->
            exchange.answer(200, buildJsonObject { put("disableBlockingAuthorization", options["blocking-authorization"] == null) }.toString())
          path == "/api/toolbox/version" -> exchange.answer(200, buildJsonObject { put("minSupportedVersion", option("min-version")) }.toString())
          else -> {
            val caller = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { accessTokens[it] }
            when {
              caller == null -> exchange.answer(401, "")
              path == "/api/users/me" -> exchange.answer(200, buildJsonObject {
                put("id", caller.id); put("email", caller.email); put("fullName", caller.fullName); put("role", caller.role)
              }.toString())
              // The tool list is always empty here, where an organisation's server lists the tools
              // it offers.
              path == "/api/tools" -> exchange.answer(200, """{"tools": []}""")
              path == "/api/tools/settings" -> {
                // The Toolbox's own entry, for the build it names, with the settings this server was started with.
                val request = exchange.jsonBody()
                exchange.answer(200, buildJsonObject {
                  put("tools", buildJsonArray {
                    add(buildJsonObject {
                      put("appType", "Toolbox")
                      put("build", request.getValue("toolboxVersion"))
                      put("toolboxSettings", toolboxSettings)
                    })
                  })
                }.toString())
              }
              else -> exchange.answer(404, "")
            }
          }
        }
      } catch (t: Throwable) {
        t.printStackTrace()
        exchange.answer(400, "")
      }
    }
    server.start()
    println("Organisation server stand-in for ${option("company")} at $serverUrl (invitation: $serverUrl/machine-config.json)")
  }

  private fun issueTokens(user: User): String {
    val access = newSecret()
    val refresh = newSecret()
    accessTokens[access] = user
    refreshTokens[refresh] = user
    return buildJsonObject { put("access_token", access); put("refresh_token", refresh); put("token_type", "Bearer") }.toString()
  }

  private fun newSecret(): String = ByteArray(32).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

  private fun sha256Base64Url(text: String): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.toByteArray()))

  private fun HttpExchange.query(): Map<String, String> = requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

  private fun HttpExchange.jsonBody(): JsonObject = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject

  private fun JsonObject.string(name: String): String? = (get(name) as? JsonPrimitive)?.content

  private fun HttpExchange.answer(code: Int, body: String) {
    val bytes = body.toByteArray()
    if (bytes.isNotEmpty()) responseHeaders.add("Content-Type", "application/json")
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    if (bytes.isNotEmpty()) responseBody.use { it.write(bytes) } else close()
  }
}
