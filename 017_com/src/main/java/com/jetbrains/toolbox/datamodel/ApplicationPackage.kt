/*
 * Serializable record of one downloadable application package for an OS; defaulted fields let JSON
 * that omits them still decode.
 */
package com.jetbrains.toolbox.datamodel

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class ApplicationPackage(
	val os: RemoteOs,
	val type: ApplicationPackageType,
	val url: String,
	val size: Long,
	val auth: Authenticator? = null,
	val checksums: List<RemoteChecksum> = listOf(),
	@SerialName("strip_directories") val stripDirectories: Int = 0,
	val command: String = "",
	val arguments: List<String> = listOf(),
	val requirements: JsonObject? = null,
	@SerialName("scan-for-app") val lookingAppUnderInstallDir: Boolean = true,
	@SerialName("desktop_file_additional_entries") val osLinksPostfixes: JsonObject? = null
) {

	/**
	 * A package whose type is Unknown counts as invalid; no other field is checked.
	 */
	fun isValid(): Boolean {
		return type != ApplicationPackageType.Unknown
	}

	/**
	 * Encodes through the shared SelfSettings parser, so that parser's configuration shapes the
	 * output.
	 */
	fun toJson(): JsonElement {
		return SelfSettings.parser.encodeToJsonElement(serializer(), this)
	}
}
