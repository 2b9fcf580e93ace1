/*
 * Pairs a port number with a secret string as a kotlinx-serializable value.
 */
package com.jetbrains.toolbox.fleet

import kotlinx.serialization.Serializable

@Serializable data class ProcData(val port: Int, val secret: String)
