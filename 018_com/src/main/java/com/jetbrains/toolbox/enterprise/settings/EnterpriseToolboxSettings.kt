/*
 * Holds the Toolbox settings an enterprise supplies, decoded with kotlinx.serialization. Optional
 * keys that are absent become null. The two interval fields are read as whole seconds under their
 * "...Seconds" JSON names. The services-tab and account-login flags default to true and not
 * enforced. The hand-written toString, equals and hashCode all cover the same ten properties, so
 * instances decoded from equivalent input compare equal and hash alike.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.common.serialization.DurationAsWholeSecondsSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlin.time.Duration

/**
 * Enterprise settings for Toolbox. A null entry means the setting was not provided.
 */
@Serializable
class EnterpriseToolboxSettings(
  val sendAnonymousUserStatistics: EnterpriseToolboxSetting<Boolean>? = null,
  val updateToolsAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
  val updateToolboxAutomatically: EnterpriseToolboxSetting<Boolean>? = null,
  @SerialName("settingsUpdateIntervalSeconds")
  val settingsUpdateInterval: EnterpriseToolboxSetting<
    @Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,
  @SerialName("forcedSettingsUpdateIntervalSeconds")
  val forcedSettingsUpdateInterval: EnterpriseToolboxSetting<
    @Serializable(with = DurationAsWholeSecondsSerializer::class) Duration>? = null,
  val showServicesTab: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting<Boolean>(value = true, enforced = false),
  val showJetBrainsAccountLogin: EnterpriseToolboxSetting<Boolean> = EnterpriseToolboxSetting<Boolean>(value = true, enforced = false),
  val customSettings: Map<String, JsonElement> = emptyMap(),
  val enableGatewayIntegration: EnterpriseToolboxSetting<Boolean>? = null,
  val enableToolboxPlugins: EnterpriseToolboxSetting<Boolean>? = null
) {
  /**
   * Prints every property in declaration order, with nested settings and the custom map shown
   * through their own toString, so a setting that was not provided appears as null.
   */
  override fun toString(): String =
    "EnterpriseToolboxSettings(sendAnonymousUserStatistics=$sendAnonymousUserStatistics" +
      ", updateToolsAutomatically=$updateToolsAutomatically" +
      ", updateToolboxAutomatically=$updateToolboxAutomatically" +
      ", settingsUpdateInterval=$settingsUpdateInterval" +
      ", forcedSettingsUpdateInterval=$forcedSettingsUpdateInterval" +
      ", showServicesTab=$showServicesTab" +
      ", showJetBrainsAccountLogin=$showJetBrainsAccountLogin" +
      ", customSettings=$customSettings" +
      ", enableGatewayIntegration=$enableGatewayIntegration" +
      ", enableToolboxPlugins=$enableToolboxPlugins)"

  /**
   * Compares all ten properties with structural equality and returns false at the first mismatch;
   * two nulls count as equal, but a null and a present setting do not.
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
    // Map equality ignores insertion order, so custom settings with the same keys and values match
    // whatever order they arrived in.
    if (customSettings != other.customSettings) return false
    if (enableGatewayIntegration != other.enableGatewayIntegration) return false
    if (enableToolboxPlugins != other.enableToolboxPlugins) return false

    return true
  }

  /**
   * Folds the same ten properties with multiplier 31, so objects equal under equals get equal
   * hashes, and each null optional property contributes 0.
   */
  override fun hashCode(): Int {
    var result = sendAnonymousUserStatistics?.hashCode() ?: 0
    result = 31 * result + (updateToolsAutomatically?.hashCode() ?: 0)
    result = 31 * result + (updateToolboxAutomatically?.hashCode() ?: 0)
    result = 31 * result + (settingsUpdateInterval?.hashCode() ?: 0)
    result = 31 * result + (forcedSettingsUpdateInterval?.hashCode() ?: 0)
    // These three properties are never null, so two instances whose optional properties are all
    // null can differ in hash only through these three.
    result = 31 * result + showServicesTab.hashCode()
    result = 31 * result + showJetBrainsAccountLogin.hashCode()
    result = 31 * result + customSettings.hashCode()
    result = 31 * result + (enableGatewayIntegration?.hashCode() ?: 0)
    result = 31 * result + (enableToolboxPlugins?.hashCode() ?: 0)
    return result
  }
}
