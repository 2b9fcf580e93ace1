/*
 * Records a tool update that did not complete: the build it targeted, an optional instant stored
 * as shouldPostponeUntil, and the reason it stopped. The reason is either a cancellation or one of
 * several failure kinds, and each failure kind builds a localizable message from its own fields
 * only when explanation is read. Because the types are serializable, a record round-trips with
 * snake_case keys, and the instant is written as epoch seconds.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.common.formatting.humanFileSize
import com.jetbrains.toolbox.common.serialization.InstantAsEpochSecondsSerializer
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trl
import kotlinx.datetime.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FailedUpdate(
	@SerialName("build_number") val buildNumber: BuildNumber,
	@SerialName("should_postpone_until") @Serializable(InstantAsEpochSecondsSerializer::class) val shouldPostponeUntil: Instant?,
	val reason: Reason
) {
	@Serializable
	sealed interface Reason {
		@Serializable
		data object Cancelled : Reason
		@Serializable
		sealed interface Failed : Reason {
			/**
			 * Nullable because Other gives no message when it has no raw error; Cancelled has no
			 * explanation at all.
			 */
			val explanation: LocalizableString?

			@Serializable
			data class NotEnoughDiskSpace(
				val required: Long,
				val available: Long
			) : Failed {
				// Both byte counts are formatted by humanFileSize before they fill the required
				// and available placeholders.
				override val explanation: LocalizableString
					get() = trl(
						"Not enough space for tool download, required {{required}}, available {{available}}",
						"required" to humanFileSize(required, 2),
						"available" to humanFileSize(available, 2)
					)
			}

			@Serializable
			data class ServerError(
				val url: String,
				val rawError: String
			) : Failed {
				override val explanation: LocalizableString
					get() = trl(
						"Downloading from {{url}} failed: {{reason}}",
						"url" to url,
						"reason" to rawError,
					)
			}

			@Serializable
			data object VerificationFailed : Failed {
				/**
				 * Declared nullable, yet the getter always returns a message.
				 */
				override val explanation: LocalizableString?
					get() = trl("Verification failed")
			}

			@Serializable
			data object CannotSelectInstallationDirectory : Failed {
				override val explanation: LocalizableString
					get() = trl("Cannot select installation directory")
			}

			@Serializable
			data class CannotMoveFiles(
				val directory: String
			) : Failed {
				override val explanation: LocalizableString
					get() = trl("Cannot move files to {{directory}}", "directory" to directory)
			}

			@Serializable
			data class FailedToInstall(val appName: String) : Failed {
				override val explanation: LocalizableString
					get() = trl("Failed to install {{appName}}", "appName" to appName)
			}

			@Serializable
			data object FailedToExtractPackage : Failed {
				override val explanation: LocalizableString
					get() = trl("Failed to extract package")
			}

			@Serializable
			data class FailedToCreateTempDirectory(val error: String?) : Failed {
				/**
				 * A non-null error selects the detailed message; a null error falls back to the
				 * generic text.
				 */
				override val explanation: LocalizableString
					get() = error?.let { trl("Failed to create a temporary directory: {{error}}", "error" to it) }
						?: trl("Failed to create a temporary directory")
			}

			@Serializable
			data class Other(val rawError: String? = null) : Failed {
				/**
				 * The raw error text is wrapped as-is through notr, so a null rawError yields a
				 * null explanation.
				 */
				override val explanation: LocalizableString?
					get() = rawError?.notr()
			}
		}
	}
}
