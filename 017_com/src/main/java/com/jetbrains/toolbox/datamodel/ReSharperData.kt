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
    val uninstallArgs: List<String>
)
