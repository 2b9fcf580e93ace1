package com.jetbrains.toolbox.innosetup

import com.jetbrains.toolbox.tools.model.ToolExtension
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tool extension for applications installed via Inno Setup installer.
 *
 * Its presence indicates the tool was installed using Inno Setup,
 * which lets [InnoSetupUninstaller] handle its removal.
 */
@Serializable
@SerialName("inno-setup")
internal class InnoSetupToolExtension : ToolExtension
