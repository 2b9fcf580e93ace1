/*
 * Stores per-channel settings as a kotlinx.serialization data class whose SerialName keys fix the
 * stored names, with defaults filling absent keys on decode.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every parameter has a default, so a no-argument instance works; the deprecated activeApplication
 * still serializes, under a hyphenated key.
 */
@Serializable
public data class ChannelSettings(
  public var filter: UpdateFilter = UpdateFilter(),
  @SerialName("install_automatically")
  public var installAutomatically: Boolean = false,
  @SerialName("custom_name")
  public var customName: String? = null,
  @SerialName("shell_script_name")
  public var shellScript: String? = null,
  @SerialName("run_as_administrator")
  public var runAsAdmin: Boolean = false,
  public var ordering: MutableList<ChannelItemOrdering> = mutableListOf(),
  @SerialName("after_install")
  public val afterInstallStepSettings: Map<String, AdditionalStepSettings> = mutableMapOf(),
  @SerialName("before_uninstall")
  public val beforeUninstallStepSettings: MutableMap<String, AdditionalStepSettings> =
      mutableMapOf(),
  public var resharper: ReSharperChannelSettings? = null,
  @SerialName("installed_via_link")
  public var installedViaLink: Boolean = false,
  @Deprecated(message = """Use history tracker""")
  @SerialName("active-application")
  public var activeApplication: ActiveApplicationSettings? = null
) {
  /**
   * Uses the shared SelfSettings.stringer format, not the data-class default, so printed text
   * matches that serialized form.
   */
  public override fun toString(): String =
      SelfSettings.stringer.encodeToString(ChannelSettings.serializer(), this)
}
