/*
 * Lists the selectable UI languages, each with its Locale, a title in its own script, and
 * community and internal flags. Serialization uses each constant's `SerialName` tag, and
 * `toString` returns that same tag, so text and JSON forms agree.
 */
package com.jetbrains.toolbox.i18n

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
@Suppress("ALL")
enum class UILanguage(
    @Transient val locale: Locale,
    @Transient val title: String,
    @Transient val isCommunity: Boolean = false,
    @Transient val isInternal: Boolean = false
) {
    @SerialName("be")
    BE(Locale("be"), "Беларуская", isCommunity = true),
    @SerialName("bg")
    BG(Locale("bg"), "Български", isCommunity = true),
    @SerialName("cs")
    CS(Locale("cs"), "Čeština", isCommunity = true),
    @SerialName("de")
    DE(Locale.GERMAN, "Deutsch"),
    @SerialName("en")
    EN(Locale.ENGLISH, "English"),
    @SerialName("es-ES")
    ES_ES(Locale("es", "ES"), "Español"),
    @SerialName("fr")
    FR(Locale.FRENCH, "Français"),
    @SerialName("hu")
    HU(Locale("hu"), "Magyar",  isCommunity = true),
    @SerialName("it")
    IT(Locale.ITALIAN, "Italiano", isCommunity = true),
    @SerialName("ja")
    JA(Locale.JAPANESE, "日本語"),
    @SerialName("ko")
    KO(Locale.KOREAN, "한국어"),
    @SerialName("pl")
    PL(Locale("pl"), "Polski", isCommunity = true),
    @SerialName("pt-BR")
    PT_BR(Locale("pt", "BR"), "Português do Brasil"),
    @SerialName("ru")
    RU(Locale("ru"), "Русский"),
    @SerialName("uk")
    @JsonNames("ukr")
    UKR(Locale("uk"), "Українська", isCommunity = true),
    @SerialName("zh-CN")
    ZH_CN(Locale.SIMPLIFIED_CHINESE, "简体中文"),
    @SerialName("zh-TW")
    ZH_TW(Locale.TRADITIONAL_CHINESE, "繁體中文 (臺灣)", isCommunity = true, isInternal = true),

    @SerialName("abracadabra")
    ABRACADABRA(Locale("en", "", "Abracadabra"), "Abracadabra", isInternal = true),
    ;

    /**
     * Reads the `SerialName` annotation from this constant's enum field through reflection, so
     * ES_ES gives "es-ES"; each constant declares one, so the annotation lookup does not return
     * null here.
     */
    override fun toString(): String = declaringClass.getField(name).getAnnotation(SerialName::class.java).value
}
