/*
 * Records inside a tool channel what the IDE Services server applied to it. There are two
 * serializable variants that differ only in their serial name: "enterprise" for an IDE and
 * "enterprise-frontend" for a remote development frontend. Both map the same fields to the same
 * JSON keys. Through copyCustomized, code that holds only the abstract type can change fields and
 * still keep the concrete variant, and with it the serial name.
 */
package com.jetbrains.toolbox.enterprise.settings

import com.jetbrains.toolbox.tools.model.ChannelExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What the IDE Services server applied to a channel: VM options, disabled and kept plugins, the
 * plugins it installed; [isUnmanaged] marks a tool the user installed by themselves.
 */
@Serializable
sealed class AbstractEnterpriseChannelExtension : ChannelExtension {
  /**
   * Null and empty differ here: null is the absent value the constructors default to, and passing
   * null to copyCustomized clears a list back to it. The two plugin lists below work the same way.
   */
  abstract val enterpriseVmOptions: List<EnterpriseVmOption>?
  abstract val enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
  abstract val enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?
  abstract val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin>
  /**
   * Stored as "unmanaged", and false when the key is missing, so stored extensions without it read
   * as managed.
   */
  abstract val isUnmanaged: Boolean

  /**
   * A copy of the same kind with the given values; a value not given stays, a null given clears it.
   */
  abstract fun copyCustomized(
    vmOptions: List<EnterpriseVmOption>? = enterpriseVmOptions,
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>? = enterpriseDisabledPlugins,
    notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = enterpriseNotDisabledPlugins,
    enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = this.enterpriseInstalledPlugins,
    isUnmanaged: Boolean = this.isUnmanaged,
  ): AbstractEnterpriseChannelExtension
}

/**
 * The enterprise part of the channel of an IDE.
 */
@Serializable
@SerialName("enterprise")
data class EnterpriseChannelExtensionImpl(
  @SerialName("enterprise_vmoptions_settings")
  override val enterpriseVmOptions: List<EnterpriseVmOption>? = null,
  @SerialName("enterprise_disabled_plugins")
  override val enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
  @SerialName("enterprise_not_disabled_plugins")
  override val enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
  @SerialName("enterprise_installed_plugins")
  override val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
  @SerialName("unmanaged")
  override val isUnmanaged: Boolean = false,
) : AbstractEnterpriseChannelExtension() {
  /**
   * Omitted arguments take their defaults from the abstract declaration, because an override can't
   * restate them. Calling with only isUnmanaged = true, for example, keeps all four lists and
   * returns an EnterpriseChannelExtensionImpl again.
   */
  override fun copyCustomized(
    vmOptions: List<EnterpriseVmOption>?,
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin>,
    isUnmanaged: Boolean,
  ) = copy(
    enterpriseVmOptions = vmOptions,
    enterpriseDisabledPlugins = disabledPlugins,
    enterpriseNotDisabledPlugins = notDisabledPlugins,
    enterpriseInstalledPlugins = enterpriseInstalledPlugins,
    isUnmanaged = isUnmanaged,
  )
}

/**
 * The enterprise part of the channel of a remote development frontend.
 */
@Serializable
@SerialName("enterprise-frontend")
data class FrontendEnterpriseChannelExtensionImpl(
  @SerialName("enterprise_vmoptions_settings")
  override val enterpriseVmOptions: List<EnterpriseVmOption>? = null,
  @SerialName("enterprise_disabled_plugins")
  override val enterpriseDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
  @SerialName("enterprise_not_disabled_plugins")
  override val enterpriseNotDisabledPlugins: List<EnterpriseSettingWithPluginInfo>? = null,
  @SerialName("enterprise_installed_plugins")
  override val enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin> = emptyList(),
  @SerialName("unmanaged")
  override val isUnmanaged: Boolean = false,
) : AbstractEnterpriseChannelExtension() {
  /**
   * The mapping matches EnterpriseChannelExtensionImpl, but copy keeps the frontend type, so its
   * "enterprise-frontend" serial name survives changes made through the abstract type.
   */
  override fun copyCustomized(
    vmOptions: List<EnterpriseVmOption>?,
    disabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    notDisabledPlugins: List<EnterpriseSettingWithPluginInfo>?,
    enterpriseInstalledPlugins: List<EnterpriseInstalledPlugin>,
    isUnmanaged: Boolean,
  ) = copy(
    enterpriseVmOptions = vmOptions,
    enterpriseDisabledPlugins = disabledPlugins,
    enterpriseNotDisabledPlugins = notDisabledPlugins,
    enterpriseInstalledPlugins = enterpriseInstalledPlugins,
    isUnmanaged = isUnmanaged,
  )
}
