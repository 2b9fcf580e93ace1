package com.jetbrains.toolbox.gateway.auth

import com.google.gson.Gson
import com.jetbrains.toolbox.accounts.PluginAccountWrapper
import com.jetbrains.toolbox.api.core.auth.Account
import com.jetbrains.toolbox.gateway.PluginId
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * The text of a plugin's accounts file: `{"accounts": [...]}`, one PluginAccountWrapper an entry. The plugin API gives
 * a plugin's account class no serializer, so the plugin's account object is written field by field through Gson
 * and read back as [accountClass].
 */
internal class AuthManagerConfigurationSerializer<A : Account>(
  private val pluginId: PluginId,
  private val accountClass: Class<A>,
) {
  private val gson = Gson()

  private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

  private val accountSerializer = object : KSerializer<A> {
    override val descriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: A) =
      encoder.encodeSerializableValue(JsonElement.serializer(), Json.parseToJsonElement(gson.toJson(value, accountClass)))

    override fun deserialize(decoder: Decoder): A =
      gson.fromJson(decoder.decodeSerializableValue(JsonElement.serializer()).toString(), accountClass)
  }

  private val entrySerializer = PluginAccountWrapper.serializer(accountSerializer)

  fun encode(accounts: List<PluginAccountWrapper<A>>): String =
    json.encodeToString(JsonObject(mapOf("accounts" to json.encodeToJsonElement(ListSerializer(entrySerializer), accounts))))

  /**
   * An entry that can't be read is logged and left out; the others load.
   */
  fun decode(text: String): List<PluginAccountWrapper<A>> =
    (json.parseToJsonElement(text).jsonObject["accounts"]?.jsonArray ?: JsonArray(emptyList())).mapNotNull { entry ->
      try {
        json.decodeFromJsonElement(entrySerializer, entry)
      } catch (e: SerializationException) {
        Logger.warn(e) { "Could not read an account of plugin ${pluginId.value}: $entry" }
        null
      }
    }
}
