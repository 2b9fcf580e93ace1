/*
 * Wraps DialogParams so that it serializes nested under a single dialog key.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.Serializable

@Serializable
data class DialogRequest(
    val dialog: DialogParams
)
