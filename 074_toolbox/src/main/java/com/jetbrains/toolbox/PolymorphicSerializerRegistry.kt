/*
 * Assembles, on each call, the polymorphic serializer for BaseSetting by passing Jm a serial name
 * and two arrays, fifty-two subclass types and fifty-two serializers, whose entries are paired by
 * position. The name table is filled once in the companion by cutting character chunks out of
 * blobs and running each through toDArray and then decodeString. A build flag read before
 * construction decides whether BaseSetting's mutable mode is switched once the serializer exists.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.Jm
import c.b.d.JN

import kotlin.jvm.internal.DefaultConstructorMarker

class PolymorphicSerializerRegistry private constructor() {
    @Suppress("UNUSED_PARAMETER")
    constructor(marker: DefaultConstructorMarker?) : this()

    /**
     * A new serializer is built on every call rather than cached. Position in the two arrays is
     * what pairs a type with its serializer, so an entry added to one must go at the same index in
     * the other. For example, DowngradeApplication is the fortieth type and StringPairSerializer,
     * declared as Ju<DowngradeApplication>, is the fortieth serializer; ApplySettingsModel and
     * RecordSerializer are both fiftieth.
     */
    fun serializer(): H5<BaseSetting> {
        // The flag only affects the mode switch below; the serializer is built the same way
        // whatever its value.
        val flag = BuildFlags.getFlag()
        val cd = Jm(names[6], BaseSetting::class,
            arrayOf(Config::class, GetStorage::class, SaveStorage::class, GetSelfUpdateStatus::class, GetSettings::class, GetApplicationStatuses::class,
                StatelessRequest::class, UpdateSelfAction::class, PurgeOldVersions::class, SingleStringRequest::class, ShowLogFile::class, ShowDirectory::class,
                NamedPayload::class, SendFeedback::class, OpenEventLogAction::class, RegisterUiFusGroups::class, ForceSubmitStatistics::class, FusEvent::class,
                ShowWindow::class, HideWindow::class, SaveSettingsRequest::class, SaveInstallLocationRequest::class, CertificateSetting::class, JbAccountLoginEvent::class,
                JbAccountLogoutEvent::class, SingleStringPayload::class, JbPrivacyPolicyAcceptedEvent::class, RefreshProjectsRequest::class, StringJsonPair::class, ShortcutRequest::class,
                SessionRequest::class, SetDefaultOpenItem::class, RemoveDefaultOpenItem::class, InstallApplicationParams::class, LabelPairRequest::class, ActivateApplication::class,
                TitlePairRequest::class, EmptyRequest::class, RollbackApplicationRequest::class, DowngradeApplication::class, RenameApplication::class, SkipUpdate::class,
                InstallFeedjetParams::class, ReorderLocalTools::class, ReorderManuallyInstalledTools::class, UpdateLocalApplicationAction::class, ReorderSubitemsRequest::class, LicenseSetting::class,
                StringPairPayload::class, ApplySettingsModel::class, SaveChannelSettingsRequest::class, QuitApplication::class),
            arrayOf<H5<*>>(JN(names[9], Config), JN(names[1], GetStorage), SaveStorageSerializer, JN(names[7], GetSelfUpdateStatus),
                GetSettingsSerializer, JN(names[15], GetApplicationStatuses), JN(names[12], StatelessRequest), JN(names[5], UpdateSelfAction),
                JN(names[2], PurgeOldVersions), SingleStringSerializer, ShowLogFileSerializer, ShowDirectorySerializer, NamedSerializer,
                JN(names[17], SendFeedback), JN(names[16], OpenEventLogAction), RegisterUiFusGroupsSerializer, JN(names[4], ForceSubmitStatistics),
                TripleFieldSerializer, JN(names[3], ShowWindow), JN(names[13], HideWindow), SaveSettingsRequestSerializer,
                SaveInstallLocationRequestSerializer, FlaggedRecordSerializer, JN(names[10], JbAccountLoginEvent), JN(names[8], JbAccountLogoutEvent),
                PayloadSerializer, BooleanPairSerializer, JN(names[11], RefreshProjectsRequest), StringJsonPairSerializer,
                ShortcutRequestSerializer, SessionRequestSerializer, StringJsonEntrySerializer, StringHolderSerializer, PairFieldSerializer,
                LabelPairSerializer, JsonRecordSerializer, TitlePairSerializer, JN(names[0], EmptyRequest), NamedPairSerializer,
                StringPairSerializer, RenameApplicationSerializer, PairStringSerializer, SingleObjectSerializer, ListHolderSerializer,
                ListPayloadSerializer, NamePairSerializer, NamedListSerializer, RequestRecordSerializer, PairSerializer,
                RecordSerializer, SaveChannelSettingsRequestSerializer, JN(names[14], QuitApplication)))
        // A non-zero flag sets the mode to the opposite of what isModern() reports at this moment,
        // so each such call flips it again.
        if (flag != 0) BaseSetting.switchMutableMode(!BaseSetting.isModern())
        return cd
    }
    
    companion object {
        // Names are kept encoded in two blobs; every chunk after the first one is prefixed by its length.
        @Suppress("UNCHECKED_CAST")
        private val names: Array<String> = run {
            // Eighteen slots; index is never reset between the two blobs, so chunks from the first
            // and then the second fill the table in order.
            val table = arrayOfNulls<String>(18)
            var index = 0
            var blob = ""
            // Length and key of the first chunk of the first blob; the second blob's starting
            // values are set further down.
            var chunkLength = 30
            var key = 65
            var secondBlob = false
            // Starting one before the blob makes the pre-increment land on 0; on later passes the
            // same increment steps over the length character in front of each chunk.
            var offset = -1
            while (true) {
                offset++
                table[index++] = decodeString(key, toDArray(blob.substring(offset, offset + chunkLength)))
                // Now points just past the chunk, where the next chunk's length character sits if
                // the blob continues.
                offset += chunkLength
                if (offset < blob.length) {
                    chunkLength = blob[offset].code
                    continue
                }
                // Running out of the second blob ends the loop; running out of the first switches
                // to the second with starting length 12 and key 6.
                if (secondBlob) break
                secondBlob = true
                blob = ""
                chunkLength = 12
                key = 6
                offset = -1
            }
            // The cast changes only the static type; the same array object is returned.
            table as Array<String>
        }

        /**
         * XORs each character in place with key combined with a constant chosen by position modulo
         * 7, so the array passed in is overwritten. Positions 5 and 6 share 122, and position 8
         * reuses the constant of position 1 because 8 % 7 = 1.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (b in chars.indices) {
                chars[b] = (chars[b].code xor (key xor when (b % 7) {
                    0 -> 27
                    1 -> 74
                    2 -> 87
                    3 -> 89
                    4 -> 103
                    5 -> 122
                    else -> 122
                })).toChar()
            }
            // intern() returns the JVM's canonical instance, so equal names share one String
            // object.
            return String(chars).intern()
        }
        
        /**
         * Only a one-character chunk changes here, by an extra XOR with 0x7a, the same value
         * decodeString uses for positions 5 and 6; longer chunks pass through untouched.
         */
        private fun toDArray(anker: String): CharArray {
            val chars = anker.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }
    }
}
