package com.jetbrains.app.daemon.endpoints.workspaces.shared.model

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonContentPolymorphicSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A root folder of a workspace. Kinds of root this client does not know are read as [Unknown].
 */
@Serializable(with = RootSerializer::class)
sealed interface Root {
  @Serializable
  data object Unknown : Root
}

/** A root on this machine, at [path]. */
@Serializable
@SerialName("local")
data class LocalRoot(@SerialName("path") val path: String) : Root

internal object RootSerializer : JsonContentPolymorphicSerializer<Root>(Root::class) {
  override fun selectDeserializer(element: JsonElement): DeserializationStrategy<Root> =
    when (element.jsonObject["type"]?.jsonPrimitive?.content) {
      "local" -> LocalRoot.serializer()
      else -> Root.Unknown.serializer()
    }
}
