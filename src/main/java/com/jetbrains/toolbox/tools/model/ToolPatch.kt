package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.feed.Authenticator
import com.jetbrains.toolbox.feed.Patch
import com.jetbrains.toolbox.feed.PatchAsserts
import com.jetbrains.toolbox.feed.PatchFormat
import com.jetbrains.toolbox.feed.RemoteChecksum
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input: a missing type decodes as
 * PatchFormat.Unknown, command as an empty list, and auth and asserts as null; the other five
 * fields must be present.
 */
@Serializable
/**
 * Contains the patch data of a given tool.
 *
 * @param buildNumberFrom Build Number of the version this patch starts from
 * @param buildNumberTo Build Number of the version this patch leads to
 * @param type Patch format specifying how to apply this patch
 * @param downloadUrl The URL from where the patch can be downloaded
 * @param downloadSize The size of the patch download
 * @param checksums The checksums that can be used to verify the patch was downloaded correctly
 * @param auth If a download requires any type of authentication, specifies how it should be authenticated
 * @param command The command that must be run as a sequence of strings, with first being the binary followed by each argument
 * @param asserts Structure that describes the assertions Toolbox will do on the current installation to verify patch can be applied
 */
data class ToolPatch(
val buildNumberFrom: BuildNumber,
val buildNumberTo: BuildNumber,
val type: PatchFormat = PatchFormat.Unknown,
val downloadUrl: String,
val downloadSize: Long,
val checksums: List<RemoteChecksum>,
val auth: Authenticator? = null,
val command: List<String> = emptyList(),
val asserts: PatchAsserts? = null) {

	/**
	 * Arguments are positional, so their order must match the primary constructor; swapping the
	 * two build numbers would still compile but reverse the patch direction.
	 */
	constructor(patch: Patch) : this(
		patch.buildNumberFrom,
		patch.buildNumberTo,
		patch.type,
		patch.downloadUrl,
		patch.downloadSize,
		patch.checksums,
		patch.auth,
		patch.command,
		patch.asserts
	)

	object Factory

}
