/*
 * Serializable holder for a nullable header and a list of items.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(val header: ProductInfo3?, val items: List<ConnectionSettings2>) {
    companion object {}
}
