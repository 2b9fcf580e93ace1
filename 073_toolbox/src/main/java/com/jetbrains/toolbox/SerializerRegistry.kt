/*
 * Builds the sealed-class serializer that turns any RequestBase message into its concrete request
 * type and back. It pairs every request subclass with the serializer that handles it. Plain object
 * requests get an ObjectSerializer, and the other requests get a dedicated serializer object.
 * Every serial name comes from a private string table that the companion builds once by decoding
 * packed chunks.
 */
package com.jetbrains.toolbox

import c.b.KSerializer
import c.b.SealedClassSerializer
import c.b.d.ObjectSerializer
import kotlin.reflect.KClass

public class SerializerRegistry private constructor() {
    /**
     * SealedClassSerializer matches the class array and the serializer array by position, so both
     * arrays must stay the same length and in the same order. For example, the third class,
     * SaveStorageRequest, is handled by the third serializer, ObjectPayloadSerializer. A new
     * request type needs an entry at the same index in both arrays. Each call builds a new
     * serializer instance.
     */
    public fun buildPolymorphicSerializer(): KSerializer<RequestBase> {
        return SealedClassSerializer(
        strings[8],
        RequestBase::class,
        arrayOf<KClass<out RequestBase>>(
            ConfigAction::class, GetStorage::class, SaveStorageRequest::class,
            GetSelfUpdateStatus::class, GetSettings::class, GetApplicationStatusesRequest::class,
            UpdateFeed::class, UpdateSelf::class, PurgeOldVersionsRequest::class,
            StopAction::class, ShowLogFile::class, ShowDirectory::class,
            OpenLinkAction::class, SendFeedback::class, OpenEventLogAction::class,
            RegisterUiFusGroups::class, ForceSubmitStatistics::class, FusEvent::class,
            ShowWindow::class, HideWindow::class, SaveInstallLocation::class,
            SaveSettingsRequest::class, AcceptCertificateRequest::class, AccountLoginRequest::class,
            AccountLogoutRequest::class, AccountSwitchRequest::class, PrivacyPolicyAccepted::class,
            RefreshProjectsAction::class, OpenProjectAction::class, MarkHiddenAction::class,
            MarkFavoriteAction::class, SetDefaultOpenItemRequest::class, ProjectIdRequest::class,
            InstallApplication::class, UninstallApplication::class, ActivateApplicationRequest::class,
            UpdateApplication::class, UpdateAllInstalledApplications::class, RollbackApplication::class,
            DowngradeApplication::class, RenameApplication::class, SkipUpdate::class,
            InstallFeedjet::class, ReorderLocalTools::class, ReorderManuallyInstalledTools::class,
            UpdateLocalApplication::class, ReorderSubitems::class, AcceptLAAndInstallRequest::class,
            OpenUserVmOptionsFileAction::class, ApplySettingsModel::class, SaveChannelSettings::class,
            QuitApplicationRequest::class
        ),
        arrayOf<KSerializer<*>>(
            ObjectSerializer(strings[4], ConfigAction),
            ObjectSerializer(strings[5], GetStorage),
            ObjectPayloadSerializer,
            ObjectSerializer(strings[9], GetSelfUpdateStatus),
            ObjectSerializer(strings[13], GetSettings),
            ObjectSerializer(strings[2], GetApplicationStatusesRequest),
            ObjectSerializer(strings[16], UpdateFeed),
            ObjectSerializer(strings[17], UpdateSelf),
            ObjectSerializer(strings[11], PurgeOldVersionsRequest),
            StopActionSerializer,
            NullableStringPayloadSerializer,
            StringPayloadSerializer,
            LocalToolSerializer,
            ObjectSerializer(strings[0], SendFeedback),
            ObjectSerializer(strings[1], OpenEventLogAction),
            OptionSerializer,
            ObjectSerializer(strings[12], ForceSubmitStatistics),
            StringPairJsonMessageSerializer,
            ObjectSerializer(strings[15], ShowWindow),
            ObjectSerializer(strings[14], HideWindow),
            SaveInstallLocationSerializer,
            SaveSettingsRequestSerializer,
            StringBoolSerializer,
            ObjectSerializer(strings[3], AccountLoginRequest),
            ObjectSerializer(strings[18], AccountLogoutRequest),
            StringListSerializer,
            BoolPairMessageSerializer,
            ObjectSerializer(strings[6], RefreshProjectsAction),
            ResponsePayloadSerializer,
            ToolSettingsSerializer,
            SettingsListSerializer,
            MarkHiddenActionSerializer,
            NameSerializer,
            StringPairMessageSerializer,
            UninstallApplicationSerializer,
            StringPairJsonSerializer,
            AppListSerializer,
            ObjectSerializer(strings[10], UpdateAllInstalledApplications),
            FeedSerializer,
            TwoFieldSerializer,
            TripleStringSerializer,
            PairPayloadSerializer,
            JsonMessageSerializer,
            SubitemSerializer,
            ChannelListSerializer,
            ToolListSerializer,
            OrderSerializer,
            ServiceInfoSerializer,
            SettingsSerializer2,
            ThreeFieldSerializer,
            SaveChannelSettingsSerializer,
            ObjectSerializer(strings[7], QuitApplicationRequest)
        )
        )
    }

  /**
   * The string table lives in the companion, so it is decoded once and then shared by every call
   * to buildPolymorphicSerializer.
   */
  private companion object {
    // The string table is packed in two segments, each decoded with its own key;
    // the length of every further chunk is stored in the character before it.
    private val strings: Array<String> = run {
      // There are 19 slots, and buildPolymorphicSerializer reads indices 0 through 18. The two
      // segments together must therefore yield exactly 19 chunks, or the count would run past the
      // array or leave null slots hidden by the cast.
      val table = arrayOfNulls<String>(19)
      var count = 0
      var packed = ""
      var length = packed.length
      var chunkLength = 12
      // Offset starts at -1 because each pass first advances it past a length character, and the
      // first chunk has none; its length, 12, is given directly.
      var offset = -1
      var key = 107
      var lastSegment = false
      while (true) {
        offset++
        table[count++] = packed.substring(offset, offset + chunkLength).decrypt(key)
        offset += chunkLength
        if (offset < length) {
          // The character just after a chunk holds the next chunk's length as its char code. For
          // example, if the first chunk ends at offset 13 and that character has code 5, the next
          // pass reads offsets 14 to 18.
          chunkLength = packed[offset].code
          continue
        }
        // The flag ends the loop after the second segment, so exactly two segments are ever
        // decoded.
        if (lastSegment) {
          break
        }
        // The second segment starts again at offset -1, with its own first-chunk length of 10 and
        // its own key of 69.
        packed = ""
        length = packed.length
        chunkLength = 10
        offset = -1
        key = 69
        lastSegment = true
      }
      @Suppress("UNCHECKED_CAST")
      table as Array<String>
    }

 /**
  * Each character is XORed with the key combined with a seven-value cycle chosen by i % 7; for
  * example, position 9 uses cycle entry 2. XOR undoes itself, so running the function twice gives
  * back the input. The result is interned, so equal names share one instance.
  */
 private fun String.decrypt(key: Int): String = toCharArray().let { str ->
  if (str.size < 2) {
	// A one-character string gets an extra fixed XOR before the cyclic pass.
	str[0] = (str[0].code xor 98).toChar()
  }
  for (i in str.indices) {
	str[i] = (str[i].code xor (key xor arrayOf(97, 121, 75, 127, 40, 62, 98)[i % 7])).toChar()
  }
  String(str)
}.intern()
  }
}
