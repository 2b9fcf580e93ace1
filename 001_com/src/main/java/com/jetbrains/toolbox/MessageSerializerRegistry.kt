/*
 * Builds the serializer for the SerializableBase hierarchy from a name, the base class and two
 * parallel arrays, one of message subclasses and one of their serializers. The companion's init
 * fills an 18-entry string table once, at class load, before serializer() can read any name from
 * it. When Guard.flags() returns non-null, each call also raises a counter kept by
 * SerializableBase.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.HB
import c.b.d.H2
import kotlin.jvm.internal.DefaultConstructorMarker

class MessageSerializerRegistry private constructor() {
    constructor(marker: DefaultConstructorMarker?) : this()

    /**
     * Builds a new HB on every call and caches nothing. Both arrays hold 52 entries, and the class
     * at each position is handled by the serializer at the same position. For example, position 35
     * pairs ActivateApplicationRequest with PayloadSerializer, and position 49 pairs
     * ApplySettingsModelRequest with ResponseSerializer. Adding or removing an entry in one array
     * without the same change in the other shifts every later pairing.
     */
    fun serializer(): Gj<SerializableBase> {
        val guard = Guard.flags()
        // strings[0] names the whole hierarchy, and strings[1] to strings[17] each go to exactly
        // one H2 entry. An H2 entry joins a name from the table with the value itself.
        val hb = HB(
            strings[0],
            SerializableBase::class,
            arrayOf(
                ConfigRequest::class, GetStorageRequest::class, SaveStorageRequest::class,
                GetSelfUpdateStatusRequest::class, GetSettingsRequest::class, GetApplicationStatusesRequest::class,
                UpdateFeedAction::class, UpdateSelf::class, PurgeOldVersions::class, StopAction::class,
                ShowLogFileRequest::class, ShowDirectoryRequest::class, OpenLink::class, SendFeedbackRequest::class,
                OpenEventLog::class, RegisterUiFusGroups::class, ForceSubmitStatisticsRequest::class,
                FusEventRequest::class, ShowWindowRequest::class, HideWindowRequest::class,
                SaveSettingsRequest::class, SaveInstallLocation::class, AcceptUntrustedCertificateRequest::class,
                JbAccountLoginAction::class, JbAccountLogoutAction::class, AccountSwitch::class,
                PrivacyPolicyAcceptance::class, RefreshProjectsRequest::class, ProjectOpen::class,
                ProjectMarkHidden::class, MarkProjectFavorite::class, SetDefaultOpenItem::class,
                RemoveDefaultOpenItem::class, InstallApplicationRequest::class, UninstallApplicationAction::class,
                ActivateApplicationRequest::class, UpdateApplicationAction::class,
                UpdateAllInstalledApplicationsAction::class, RollbackApplication::class,
                DowngradeApplicationRequest::class, RenameApplication::class, SkipUpdateAction::class,
                InstallFeedjetRequest::class, ReorderLocalTools::class, ReorderManuallyInstalledTools::class,
                UpdateLocalApplication::class, ReorderSubitems::class, AcceptLicenseAndInstallRequest::class,
                OpenUserVmOptionsFile::class, ApplySettingsModelRequest::class, SaveChannelSettings::class,
                QuitApplication::class
            ),
            arrayOf(
                H2(strings[1], ConfigRequest),
                H2(strings[7], GetStorageRequest),
                SaveStorageRequestSerializer,
                H2(strings[16], GetSelfUpdateStatusRequest),
                GetSettingsRequestSerializer,
                H2(strings[6], GetApplicationStatusesRequest),
                H2(strings[4], UpdateFeedAction),
                H2(strings[11], UpdateSelf),
                H2(strings[14], PurgeOldVersions),
                StopActionSerializer,
                ShowLogFileRequestSerializer,
                ShowDirectoryRequestSerializer,
                OpenLinkSerializer,
                H2(strings[13], SendFeedbackRequest),
                H2(strings[9], OpenEventLog),
                RegisterUiFusGroupsSerializer,
                H2(strings[17], ForceSubmitStatisticsRequest),
                FusEventRequestSerializer,
                H2(strings[5], ShowWindowRequest),
                H2(strings[10], HideWindowRequest),
                SaveSettingsRequestSerializer,
                SaveInstallLocationSerializer,
                AcceptUntrustedCertificateRequestSerializer,
                H2(strings[12], JbAccountLoginAction),
                H2(strings[15], JbAccountLogoutAction),
                AccountSwitchSerializer,
                PrivacyPolicyAcceptanceSerializer,
                H2(strings[2], RefreshProjectsRequest),
                ProjectOpenSerializer,
                ProjectMarkHiddenSerializer,
                MarkProjectFavoriteSerializer,
                SetDefaultOpenItemSerializer,
                RemoveDefaultOpenItemSerializer,
                InstallApplicationRequestSerializer,
                UninstallApplicationActionSerializer,
                PayloadSerializer,
                UpdateApplicationActionSerializer,
                H2(strings[3], UpdateAllInstalledApplicationsAction),
                RollbackApplicationSerializer,
                DowngradeApplicationRequestSerializer,
                RenameApplicationSerializer,
                SkipUpdateActionSerializer,
                InstallFeedjetRequestSerializer,
                ReorderLocalToolsSerializer,
                ReorderManuallyInstalledToolsSerializer,
                UpdateLocalApplicationSerializer,
                ReorderSubitemsSerializer,
                AcceptLicenseAndInstallRequestSerializer,
                OpenUserVmOptionsFileSerializer,
                ResponseSerializer,
                SaveChannelSettingsSerializer,
                H2(strings[8], QuitApplication)
            )
        )
        // Only runs when Guard.flags() returned non-null. The counter is read, raised by one in a
        // local and written back with setCounter.
        if (guard != null) {
            var counter = SerializableBase.counter()
            counter++
            SerializableBase.setCounter(counter)
        }
        return hb
    }

    private companion object {
        private val strings: Array<String>

        init {
            // The chunks of both segments must fill all 18 slots, because the unchecked cast below
            // assumes no slot is left null.
            val table = arrayOfNulls<String>(18)
            var count = 0
            // Two segments of length-prefixed chunks, each decoded with its own key
            for ((encoded, firstLength, key) in listOf(Triple("", 24, 100), Triple("", 19, 63))) {
                // The Triple gives the first chunk's length. Every later chunk is preceded by one
                // char whose code is its length, so a prefix char with code 5 marks the next five
                // chars as the chunk.
                var chunkLength = firstLength
                var pos = 0
                while (true) {
                    table[count++] = decode(key, unmask(encoded.substring(pos, pos + chunkLength)))
                    pos += chunkLength
                    // count is not reset between segments, so the second segment keeps filling the
                    // table where the first stopped.
                    if (pos >= encoded.length) break
                    chunkLength = encoded[pos].code
                    pos++
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        /**
         * Only a one-char chunk has its char XORed with 0x14 first. Longer chunks pass through
         * unchanged.
         */
        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x14).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed in place with key xor a salt chosen by index mod 7. With key 100 at
         * index 8, 8 mod 7 = 1 selects salt 111, and 100 xor 111 = 11 is the value applied. The
         * result is interned, so equal names share one String instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 53
                    1 -> 111
                    2 -> 103
                    3 -> 109
                    4 -> 117
                    5 -> 121
                    else -> 20
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
