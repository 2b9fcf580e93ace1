/*
 * Maps product settings to and from JSON with kotlinx.serialization, using snake_case keys for
 * most properties.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Each property has a default, so decoding accepts input missing any key, and extraData keeps its
 * property name as its key.
 */
@Serializable
data class ProductSettings (
	@SerialName ( "intellij_platform" )
	public var platform: VmSettings? = null,
	
	public var extraData: JsonObject? = null,
	
	@SerialName ( "custom_names" )
	public var customNames: UsedNames = UsedNames ( ),
	
	@SerialName ( "shell_scripts" )
	public var shellScripts: RemoteConfig? = null,
	)
