/*
 * Builds the snackbar descriptions the app shows. Each companion factory picks header, body and
 * button texts from one shared message table, mostly passing them through i18n.tr with any
 * arguments, and attaches an optional analytics notification type and a display duration. The
 * constructor merges header with body, and action with dismiss label, into the legacy fields. The
 * table is decoded once, when the companion is initialized, so it is ready before any factory
 * runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.analytics.Notification
import com.jetbrains.toolbox.i18n.i18n

/**
 * Private, so instances come only from the factories below; unset options mean no buttons, no
 * analytics type and Indefinite duration.
 */
class SnackbarInfo private constructor(header: String, body: String, actionLabel: String? = null, dismissLabel: String? = null, val notificationType: Notification? = null, val duration: InAppNotificationDuration = InAppNotificationDuration.Indefinite) {
    /**
     * The !! makes construction throw if joining header and body yields null.
     */
    val legacyMessage: String = Strings(header, body).join()!!
    /**
     * Unlike legacyMessage, a null join result is kept here.
     */
    val legacyActionLabel: String? = Strings(actionLabel, dismissLabel).join()

    companion object {
        // Factories index this directly, so every index they use must lie within the 53 decoded
        // slots.
        private val messages = buildMessages()

        fun statisticsWasSent(): SnackbarInfo {
            return SnackbarInfo(i18n.tr(messages[39]), i18n.tr(messages[51]), actionLabel = i18n.tr(messages[6]))
        }

        fun test(): SnackbarInfo {
            // Raw table entries are used here without i18n.tr.
            return SnackbarInfo(messages[38], messages[28], actionLabel = messages[6], dismissLabel = messages[29])
        }

        fun closeIDEs(): SnackbarInfo {
            return SnackbarInfo(i18n.tr(messages[3]), i18n.tr(messages[41]), actionLabel = i18n.tr(messages[47]), dismissLabel = i18n.tr(messages[30]), notificationType = Notification.CloseIDEs)
        }

        fun editProxySettings(proxyUrl: String): SnackbarInfo {
            // The proxy URL and another table entry fill the body text's arguments.
            return SnackbarInfo(i18n.tr(messages[16]), i18n.tr(messages[9], proxyUrl, messages[4]), actionLabel = i18n.tr(messages[10]), dismissLabel = i18n.tr(messages[44]), notificationType = Notification.EditProxySettings)
        }

        fun incompatibleUpdate(version: String, compatibilityIssues: List<String>): SnackbarInfo {
            // Issues are placed one per line, so ["a", "b"] becomes "a\nb".
            return SnackbarInfo(i18n.tr(messages[13]), i18n.tr(messages[50], messages[40], version, compatibilityIssues.joinToString(separator = "\n")), actionLabel = i18n.tr(messages[6]),
                    dismissLabel = null, notificationType = Notification.IncompatibleUpdate)
        }

        fun toolLogsNotFound(toolName: String): SnackbarInfo {
            // No dismiss button and no analytics type, shown only briefly.
            return SnackbarInfo(i18n.tr(messages[2]), i18n.tr(messages[20], toolName), actionLabel = i18n.tr(messages[48]),
                    dismissLabel = null, notificationType = null, duration = InAppNotificationDuration.Short)
        }

        fun uninstallFeedback(toolName: String): SnackbarInfo {
            return SnackbarInfo(i18n.tr(messages[0], toolName), i18n.tr(messages[45]), actionLabel = i18n.tr(messages[32]),
                    dismissLabel = i18n.tr(messages[12]), notificationType = Notification.UninstallFeedback, duration = InAppNotificationDuration.Long)
        }

        fun untrustedCertificate(certInfo: CertificateTrustRequest): SnackbarInfo {
            return SnackbarInfo(i18n.tr(messages[36]), i18n.tr(messages[35], certInfo.subject, certInfo.issuer, certInfo.validTo, certInfo.sha256fingerprint),
                    actionLabel = i18n.tr(messages[21]), dismissLabel = i18n.tr(messages[37]), notificationType = Notification.UntrustedCertificate)
        }

        fun updateError(error: String): SnackbarInfo {
            // The error text is shown as given, without translation.
            return SnackbarInfo(i18n.tr(messages[17]), error, actionLabel = i18n.tr(messages[5]), dismissLabel = i18n.tr(messages[30]), notificationType = Notification.UpdateError, duration = InAppNotificationDuration.Long)
        }

        // Decodes the packed string table: two packed parts, each a run of length-prefixed chunks with its own key.
        private fun buildMessages(): Array<String> {
            val result = arrayOfNulls<String>(53)
            var count = 0
            var packed = ""
            var length = packed.length
            // Only the first chunk's length is set here; each later length is read from the
            // character just before that chunk.
            var chunkLength = '\u0013'.code
            var key = 86
            var offset = -1
            var secondPart = false
            while (true) {
                // Steps past the length character; at start, -1 becomes 0. With length 19 the
                // chunk is 0 until 19, and the character at 19 then gives the next length, so the
                // next chunk starts at 20.
                offset++
                result[count++] = decode(key, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                // When the first part runs out, the loop switches once to the second part with its
                // own key and first length; the end of the second part stops it.
                if (secondPart) {
                    break
                }
                secondPart = true
                packed = ""
                length = packed.length
                chunkLength = '!'.code
                key = 98
                offset = -1
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A one-character chunk gets an extra xor before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position, so position 8 uses the same
                // mask as position 1.
                val mask = when (i % 7) {
                    0 -> 126
                    1 -> 68
                    2 -> 53
                    3 -> 24
                    4 -> 83
                    5 -> 72
                    else -> 94
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
