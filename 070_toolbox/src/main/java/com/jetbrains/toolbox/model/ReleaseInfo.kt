/*
 * Serializable release record whose channel and major_version fields have no defaults, so both
 * keys must be present when decoding.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class ReleaseInfo (
	private val channel: PageBundle,
	@SerialName ( "major_version" )
	private val majorVersion: UpdateConfig,
	)
