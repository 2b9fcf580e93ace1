package com.jetbrains.toolbox.tbe.test.access.api

import kotlinx.serialization.Serializable

/**
 * One available version of an IDE: its name, its quality's name and that quality's order.
 */
@Serializable
data class VersionInfo(val version: String, val quality: String, val qualityOrder: Int)
