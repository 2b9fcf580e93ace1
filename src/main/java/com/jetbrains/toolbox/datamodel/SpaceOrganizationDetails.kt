package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.Serializable

/**
 * The organization as its server answers it: its name and the id of its logo, if it has one.
 */
@Serializable
data class SpaceOrganizationDetails(val name: String, val logoId: String? = null)
