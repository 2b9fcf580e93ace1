/*
 * Lists the languages the UI can be shown in, each with its Locale, its name written in that
 * language, and flags marking community and internal entries. Serialization encodes each constant
 * as its @SerialName string. toString returns that same string by reading the annotation through
 * reflection, so the keys of the date-format table match the serialized form.
 */
package com.jetbrains.toolbox.i18n

import java.util.Locale
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
enum class UILanguage(@Transient val locale: Locale, @Transient val title: String, @Transient val isCommunity: Boolean = false, @Transient val isInternal: Boolean = false) {

  @SerialName(value = "be")
  BE(Locale("be"), "Беларуская", isCommunity = true),

  @SerialName(value = "bg")
  BG(Locale("bg"), "Български", isCommunity = true),

  @SerialName(value = "cs")
  CS(Locale("cs"),"Čeština", isCommunity = true),

  @SerialName(value = "de")
  DE(Locale.GERMAN, "Deutsch"),

  @SerialName(value = "en")
  EN(Locale.ENGLISH, "English"),

  @SerialName(value = "es-ES")
  ES_ES(Locale("es", "ES"), "Español"),

  @SerialName(value = "fr")
  FR(Locale.FRENCH, "Français"),

  @SerialName(value = "hu")
  HU(Locale("hu"), "Magyar", isCommunity = true),

  @SerialName(value = "it")
  IT(Locale.ITALIAN, "Italiano", isCommunity = true),

  @SerialName(value = "ja")
  JA(Locale.JAPANESE, "日本語"),

  @SerialName(value = "ko")
  KO(Locale.KOREAN, "한국어"),

  @SerialName(value = "nl")
  NL(Locale("nl"), "Nederlands", isCommunity = true),

  @SerialName(value = "pl")
  PL(Locale("pl"), "Polski", isCommunity = true),

  @SerialName(value = "pt-BR")
  PT_BR(Locale("pt", "BR"), "Português do Brasil"),

  @SerialName(value = "ru")
  RU(Locale("ru"), "Русский"),

  /**
   * Serialized as "uk". A Json decoder that honours alternative names also accepts "ukr" for this
   * constant.
   */
  @SerialName(value = "uk")
  @JsonNames("ukr")
  UKR(Locale("uk"), "Українська", isCommunity = true),

  @SerialName(value = "zh-CN")
  ZH_CN(Locale.SIMPLIFIED_CHINESE, "简体中文"),

  @SerialName(value = "zh-TW")
  ZH_TW(Locale.TRADITIONAL_CHINESE, title = "繁體中文", isCommunity = true),

  @SerialName(value = "abracadabra")
  ABRACADABRA(Locale("en", "", "Abracadabra"),"Abracadabra", isInternal = true),
  ;

  @OptIn(ExperimentalSerializationApi::class)
  override fun toString(): String {
    // Every constant carries a @SerialName, so this lookup finds a value for each entry. A
    // constant added without one would leave serialName null and fail on the next line.
    val enumConstantField = this.declaringJavaClass.getField(this.name)
    val serialName = enumConstantField.getAnnotation(SerialName::class.java)
    return serialName.value
  }
}
