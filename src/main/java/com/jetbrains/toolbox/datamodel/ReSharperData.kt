package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReSharperData(
    @SerialName("first_install_arguments")
    val firstInstallArgs: List<String>,
    @SerialName("subsequent_install_arguments")
    val subsequentInstallArgs: List<String>,
    @SerialName("uninstall_arguments")
    val uninstallArgs: List<String>,
    // The installer's arguments for its wizard (the ReSharper tool's launch arguments); absent in
    // older feed entries.
    @SerialName("wizard_arguments")
    val wizardArgs: List<String> = emptyList()
)
