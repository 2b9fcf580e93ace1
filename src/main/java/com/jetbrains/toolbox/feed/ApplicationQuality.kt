package com.jetbrains.toolbox.feed

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Quality level of a release (release, EAP, ...); a lower [order] means a better quality.
 */
@Serializable
data class ApplicationQuality(
  val description: String = "",
  val name: String = "",
  @SerialName("order_value") val order: Int,
  @SerialName("name_i18n") val nameTranslated: Map<String, String> = emptyMap(),
  @SerialName("description_i18n") val descriptionTranslated: Map<String, String> = emptyMap(),
)

/**
 * The quality of a feed item that names none: it ranks after every quality the feed gives.
 */
val defaultApplicationQuality: ApplicationQuality = ApplicationQuality(order = 10000)

/**
 * The quality of the app's own development builds, offered as a self-update option of its own.
 */
val devToolboxQuality: ApplicationQuality = ApplicationQuality(name = "Dev", order = 9999)

fun ApplicationQuality?.orDefault(): ApplicationQuality = this ?: defaultApplicationQuality

/**
 * The quality order of a feed item, [defaultApplicationQuality]'s when it names none.
 */
fun RemoteFeedItem.qualityOrder(): Int = quality.orDefault().order
