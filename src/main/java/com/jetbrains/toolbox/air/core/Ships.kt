package com.jetbrains.toolbox.air.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement

/** The key of a ship in Air's recent ships state. */
@JvmInline
value class ShipId(val id: String)

/** The kind of a recent ship, as Air stores it. */
@JvmInline
value class ShipType(val name: String)

/** The parameters a recent ship was started with, as Air stores them. */
@JvmInline
value class ShipParams(val value: String)

/** What Air keeps of a recent ship's state: named values such as "name", "locations" and "lastLoadedTime". */
data class ShipState(val data: Map<String, String>)

/** The bundle a recent ship ran from, kept as Air stored it. */
data class ShipDescriptor(val json: JsonElement)

/** A ship id is stored as its bare string. */
internal object ShipIdSerializer : KSerializer<ShipId> {
  override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("com.jetbrains.toolbox.air.core.ShipId", PrimitiveKind.STRING)

  override fun deserialize(decoder: Decoder): ShipId = ShipId(decoder.decodeString())

  override fun serialize(encoder: Encoder, value: ShipId) {
    encoder.encodeString(value.id)
  }
}

/** A recent ship is stored in the shape of [RecentShipInfoSerializable]. */
internal object RecentShipInfoSerializer : DataSerializer<RecentShipInfo, RecentShipInfoSerializable>(RecentShipInfoSerializable.serializer()) {
  override fun fromData(data: RecentShipInfoSerializable): RecentShipInfo = RecentShipInfo(
    shipType = ShipType(data.shipType),
    shipParams = ShipParams(data.shipParams),
    shipState = ShipState(data.shipState),
    shipBundleDescriptor = data.shipBundleDescriptor?.let(::ShipDescriptor),
    meta = data.meta,
  )

  override fun toData(value: RecentShipInfo): RecentShipInfoSerializable = RecentShipInfoSerializable(
    shipType = value.shipType.name,
    shipParams = value.shipParams.value,
    shipState = value.shipState.data,
    shipBundleDescriptor = value.shipBundleDescriptor?.json,
    meta = value.meta,
  )
}
