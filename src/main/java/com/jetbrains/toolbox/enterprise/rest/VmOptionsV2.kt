package com.jetbrains.toolbox.enterprise.rest

import com.jetbrains.toolbox.enterprise.settings.EnterpriseSetting
import com.jetbrains.toolbox.enterprise.settings.EnterpriseVmOption
import com.jetbrains.toolbox.enterprise.settings.ProvisionMode
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * The VM options the server sets for a tool.
 */
@Serializable
data class VmOptionsV2(
  val enterpriseVmOptions: List<EnterpriseVmOption> = emptyList(),
)

/**
 * Reads a tool's VM options in either form the server sends: the list of [EnterpriseVmOption]s
 * (`enterpriseVmOptions`), or the older `vmOptionsToAdd` / `vmOptionsToRemove` lists of settings,
 * where a forced setting is provisioned permanently and any other once. Writes the first form.
 */
object VmOptionsV2Deserializer : KSerializer<VmOptionsV2> {
  private val settings = ListSerializer(EnterpriseSetting.serializer())

  override val descriptor: SerialDescriptor = VmOptionsV2.serializer().descriptor

  override fun serialize(encoder: Encoder, value: VmOptionsV2) =
    VmOptionsV2.serializer().serialize(encoder, value)

  override fun deserialize(decoder: Decoder): VmOptionsV2 {
    val jsonDecoder = decoder as? JsonDecoder
      ?: throw SerializationException("VmOptionsV2 can be read from JSON only")
    val json = jsonDecoder.json
    val element = jsonDecoder.decodeJsonElement().jsonObject
    if ("enterpriseVmOptions" in element) {
      return json.decodeFromJsonElement(VmOptionsV2.serializer(), element)
    }

    fun JsonObject.settingsOf(key: String): List<EnterpriseSetting> =
      (get(key) as? JsonArray)?.let { json.decodeFromJsonElement(settings, it) }.orEmpty()

    val toAdd = element.settingsOf("vmOptionsToAdd").map {
      EnterpriseVmOption(it, if (it.forced) ProvisionMode.ADD_PERMANENTLY else ProvisionMode.ADD_ONCE)
    }
    val toRemove = element.settingsOf("vmOptionsToRemove").map {
      EnterpriseVmOption(it, if (it.forced) ProvisionMode.REMOVE_PERMANENTLY else ProvisionMode.REMOVE_ONCE)
    }
    return VmOptionsV2(toAdd + toRemove)
  }
}
