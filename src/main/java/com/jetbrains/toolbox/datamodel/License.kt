/*
 * Serializable model pairing a license name with an optional URL.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The URL defaults to empty, so decoded input may omit it.
 */
@Serializable
class License(val name: String, val url: String = "")
