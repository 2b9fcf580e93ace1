/*
 * Builds one kotlinx.serialization SealedClassSerializer that maps each concrete Marker subclass
 * to the serializer that handles it. Type names come from an 18-entry string table filled once,
 * when the object initializes. The table walk reads two encoded parts in chunks and passes each
 * chunk through mask and then decode with that part's key. polymorphicSerializer reads
 * CallMarkers.markers() first and, if the result is non-null, calls Marker.updateState after it
 * has built the serializer.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SealedClassSerializer
import kotlinx.serialization.internal.ObjectSerializer
import kotlin.reflect.KClass

object SerializerRegistry {

    // String table decoded from two encoded parts, each with its own key
    private val NAMES = Array<String>(18) { "" }.apply {
        // Each decoded chunk fills the next slot, so more than 18 chunks across both parts would
        // make this write throw ArrayIndexOutOfBoundsException.
        var index = 0
        var encoded = ""
        var encodedLength = encoded.length
        var chunkLength = 16
        // Starting at -1 lets the increment at the top of the loop land on 0 for the first chunk,
        // and later step past the length character that comes before each further chunk.
        var position = -1
        var key = 90
        var secondPart = false
        while (true) {
            position++
            this[index++] = decode(key, mask(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < encodedLength) {
                // Trace: with chunkLength 16 the first chunk is characters 0 to 15 and position
                // becomes 16; the character at 16 gives the next length, and the next pass reads
                // from 17.
                chunkLength = encoded[position].code
                continue
            }
            // Reaching the end of the second part ends the loop. Reaching the end of the first
            // part instead loads the second part, with its own first-chunk length of 10 and key
            // 41.
            if (secondPart) break
            encoded = ""
            encodedLength = encoded.length
            chunkLength = 10
            position = -1
            key = 41
            secondPart = true
        }
    }

    /**
     * Builds a new serializer on every call. The two arrays are paired by index:
     * DowngradeApplicationRequest at index 39 is handled by TwoFieldSerializer at index 39. Both
     * arrays hold 52 entries and must change together. Singleton objects use ObjectSerializer with
     * a name from the table.
     */
    fun polymorphicSerializer(): KSerializer<Marker> {
        val markers = CallMarkers.markers()
        val serializer = SealedClassSerializer(NAMES[12], Marker::class,
            arrayOf<KClass<out Marker>>(ConfigRequest::class, GetStorageRequest::class, ExtendedPayload::class, EmptyRequest::class, BooleanPayload::class, ApplicationStatusesRequest::class,
                UpdateFeed::class, UpdateSelf::class, PurgeOldVersionsRequest::class, StopAction::class, NullableStringPayload::class, StringPayload::class,
                OpenLinkAction::class, EmptyAction::class, EventLogAction::class, RegisterUiFusGroupsRequest::class, ForceSubmitStatisticsRequest::class, FusEventRequest::class,
                EmptyEvent::class, HideWindowRequest::class, SaveSettingsRequest::class, SaveInstallLocationRequest::class, StringBooleanValue::class, AccountLoginEvent::class,
                AccountLogoutEvent::class, AccountSwitchAction::class, PrivacyPolicyAcceptedEvent::class, RefreshProjectsRequest::class, Payload::class, MarkHiddenAction::class,
                MarkFavoriteAction::class, SetDefaultOpenItemRequest::class, Status::class, InstallApplicationParams::class, UninstallApplication::class, ActivateApplicationRequest::class,
                UpdateApplication::class, UpdateAllInstalledApplications::class, RollbackApplicationRequest::class, DowngradeApplicationRequest::class, RenameApplicationRequest::class, DataRequest::class,
                InstallFeedjetParams::class, ReorderLocalToolsRequest::class, ReorderManuallyInstalledToolsRequest::class, UpdateLocalApplication::class, ReorderSubitemsRequest::class, TripleStringValue::class,
                OpenUserVmOptionsFileAction::class, ApplySettingsRequest::class, SaveChannelSettingsRequest::class, QuitApplicationRequest::class),
            arrayOf<KSerializer<out Marker>>(ObjectSerializer(NAMES[7], ConfigRequest), ObjectSerializer(NAMES[15], GetStorageRequest), ExtendedPayloadSerializer,
                ObjectSerializer(NAMES[10], EmptyRequest), BooleanPayloadSerializer, ObjectSerializer(NAMES[8], ApplicationStatusesRequest), ObjectSerializer(NAMES[6], UpdateFeed),
                ObjectSerializer(NAMES[16], UpdateSelf), ObjectSerializer(NAMES[0], PurgeOldVersionsRequest), StopActionSerializer, NullableStringPayloadSerializer,
                StringPayloadSerializer, OpenLinkActionSerializer, ObjectSerializer(NAMES[13], EmptyAction), ObjectSerializer(NAMES[11], EventLogAction),
                RegisterUiFusGroupsRequestSerializer, ObjectSerializer(NAMES[14], ForceSubmitStatisticsRequest), FusEventRequestSerializer, ObjectSerializer(NAMES[17], EmptyEvent),
                ObjectSerializer(NAMES[9], HideWindowRequest), ValueWrapperSerializer, NamedTokenSerializer, StringBooleanSerializer,
                ObjectSerializer(NAMES[3], AccountLoginEvent), ObjectSerializer(NAMES[1], AccountLogoutEvent), AccountSwitchActionSerializer, PrivacyPolicyAcceptedEventSerializer,
                ObjectSerializer(NAMES[5], RefreshProjectsRequest), PayloadSerializer, ProjectSettingsSerializer, ProjectRequestSerializer, DataSerializer,
                StatusSerializer, InstallApplicationParamsSerializer, UninstallApplicationSerializer, StringJsonObjectSerializer, UpdateApplicationSerializer,
                ObjectSerializer(NAMES[2], UpdateAllInstalledApplications), RollbackApplicationRequestSerializer, TwoFieldSerializer, RenameApplicationRequestSerializer, DataRequestSerializer,
                InstallFeedjetParamsSerializer, ReorderLocalToolsRequestSerializer, ReorderManuallyInstalledToolsRequestSerializer, StringPairSerializer, ReorderSubitemsRequestSerializer,
                TripleStringSerializer, OpenUserVmOptionsFileActionSerializer, ThreeFieldSerializer, SessionInfoSerializer, ObjectSerializer(NAMES[4], QuitApplicationRequest)))
        // The markers value is read before construction. It only matters here, after the
        // serializer exists: when it is non-null, a zeroed three-element array goes to
        // Marker.updateState.
        if (markers != null) {
            Marker.updateState(IntArray(3))
        }
        return serializer
    }

    /**
     * Only a single-character chunk is changed, by XOR with 0x4c, so code 0x61 becomes 0x2d.
     * Longer chunks come back unchanged as a char array.
     */
    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor a salt picked by position modulo 7, so positions 0 and
     * 7 share salt 84. With key 90, the first character is XORed with 14. Interning lets equal
     * results share one String instance.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val salt = when (position % 7) {
                0 -> 84
                1 -> 106
                2 -> 86
                3 -> 30
                4 -> 16
                5 -> 32
                else -> 76
            }
            chars[position] = (chars[position].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }

}
