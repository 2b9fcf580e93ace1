/*
 * Holds a set of Toolbox settings that kotlinx.serialization decodes from JSON, with hand-written
 * toString, equals and hashCode over all eight fields. Five settings are nullable and default to
 * null, so keys missing from the input stay unset. The two interval settings read whole seconds
 * from keys ending in "Seconds" and hold them as a Duration. The two display settings are never
 * null, and customSettings keeps any extra JSON values unparsed.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlin.time.Duration
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * When a key is absent, the constructor default applies: null for the nullable settings,
 * EnterpriseToolboxSetting(true, false) for the two non-null ones, and an empty map for
 * customSettings.
 */
@Serializable
public class EnterpriseToolboxSettings(
  val sendAnonymousUserStatistics: EnterpriseToolboxSetting<Boolean>? = null,
  val updateToolsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
  val updateToolboxAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
  @SerialName("settingsUpdateIntervalSeconds") val settingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,
  @SerialName("forcedSettingsUpdateIntervalSeconds") val forcedSettingsUpdateInterval: EnterpriseToolboxSetting<@Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,
  val showServicesTab: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(true, false),
  val showJetBrainsAccountLogin: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting(true,  false),
  val customSettings: Map<String, JsonElement> = mapOf(),

  ) {
  /**
   * Each setting is printed through its own toString, and a null setting prints as "null".
   */
  override fun toString(): String {
    return "EnterpriseToolboxSettings(sendAnonymousUserStatistics=$sendAnonymousUserStatistics, updateToolsAutomatically=$updateToolsAutomatically, updateToolboxAutomatically=$updateToolboxAutomatically, settingsUpdateInterval=$settingsUpdateInterval, forcedSettingsUpdateInterval=$forcedSettingsUpdateInterval, showServicesTab=$showServicesTab, showJetBrainsAccountLogin=$showJetBrainsAccountLogin, customSettings=$customSettings)"
  }

  /**
   * A null setting adds 0 before the next multiply by 31, so unset and absent settings hash the
   * same, which matches equals.
   */
  override fun hashCode(): Int {
    var result = sendAnonymousUserStatistics?.hashCode() ?: 0
    result = 31 * result + (updateToolsAutomatically?.hashCode() ?: 0)
    result = 31 * result + (updateToolboxAutomatically?.hashCode() ?: 0)
    result = 31 * result + (settingsUpdateInterval?.hashCode() ?: 0)
    result = 31 * result + (forcedSettingsUpdateInterval?.hashCode() ?: 0)
    result = 31 * result + showServicesTab.hashCode()
    result = 31 * result + (showJetBrainsAccountLogin.hashCode())
    result = 31 * result + customSettings.hashCode()
    return result
  }

  /**
   * Map equality on customSettings compares entries, not insertion order, so the same keys in a
   * different order still count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is EnterpriseToolboxSettings) return false

    if (sendAnonymousUserStatistics != other.sendAnonymousUserStatistics) return false
    if (updateToolsAutomatically != other.updateToolsAutomatically) return false
    if (updateToolboxAutomatically != other.updateToolboxAutomatically) return false
    if (settingsUpdateInterval != other.settingsUpdateInterval) return false
    if (forcedSettingsUpdateInterval != other.forcedSettingsUpdateInterval) return false
    if (showServicesTab != other.showServicesTab) return false
    if (showJetBrainsAccountLogin != other.showJetBrainsAccountLogin) return false
    if (customSettings != other.customSettings) return false

    return true
  }

}
