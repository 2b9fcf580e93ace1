/*
 * Sealed serializable provider kinds, where JetBrainsAccount is serialized under the name
 * "jetbrains-account".
 */
package com.jetbrains.toolbox.accounts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class ProviderInfo {

    @SerialName("jetbrains-account")
    class JetBrainsAccount : ProviderInfo() {
    }
}
