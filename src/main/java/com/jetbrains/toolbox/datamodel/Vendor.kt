package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * Represents a vendor.
 *
 * @property id the vendor id
 * @property name the vendor name
 */
@Serializable
data class Vendor(val id: String, val name: String = "")
