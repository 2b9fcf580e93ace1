/*
 * Request carrying an application's name and version plus its AppSettings, serialized under the
 * "applySettingsModel" name.
 */
package com.jetbrains.toolbox

import c.b.SerialName
import c.b.Serializable
import com.jetbrains.toolbox.serialization.AppSettings

@Serializable
@SerialName("applySettingsModel")
public class ApplySettingsModel(
    public val name: String,
    public val version: String,
    public val settings: AppSettings,
) : RequestBase()
