/*
 * Serializable name and optional title, both defaulted so decoding tolerates missing keys.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable

@Serializable
data class NamedEntry2(val name: String = "", var title: String? = null)
