/*
 * Builds one HD from names[6], the BaseMessage class and two 52-entry arrays. The first array
 * holds message classes; the second holds serializers, which are either dedicated objects or H4
 * wrappers that pair a decoded name with an object. The 18 names are decoded once, when the
 * companion is initialized, by cutting a string into length-prefixed chunks and undoing two XOR
 * layers in toXorCharArray and buildString. If ConfigReader returns descriptors,
 * BaseMessage.setFlags runs before the result is returned.
 */
package com.jetbrains.toolbox

import c.b.Gl
import c.b.HD
import c.b.d.H4

/**
 * The private constructor leaves the companion's functions as the only way in.
 */
class SerializerRegistry private constructor() {

  companion object {

    /**
     * Each call constructs a fresh HD. ConfigReader.getDescriptors() is read once up front and
     * only decides whether setFlags runs.
     */
    fun createSerializer(): Gl<BaseMessage> {
      val descriptors = ConfigReader.getDescriptors()
      // JsonRecordSerializer sits at index 17 of the serializer array, the same index FusEvent has
      // in the class array, and StringPairSerializer sits at index 39 beside DowngradeApplication.
      // Each of the 18 names is used exactly once: names[6] here and the other 17 as H4 first
      // arguments.
      val serializer = HD(
        names[6],
        BaseMessage::class,
        kotlin.arrayOf(
          ServiceItemA::class,
          ServiceItemW::class,
          SaveSettings::class,
          ServiceItemD::class,
          GetSettingsAction::class,
          ServiceItemF::class,
          ServiceItemR::class,
          ServiceItemH::class,
          ServiceItemI::class,
          StopAction::class,
          ShowLogFileAction::class,
          ShowDirectoryAction::class,
          OpenLinkRequest::class,
          ServiceItemN::class,
          ServiceItemO::class,
          UiFusGroupsRegistration::class,
          ServiceItemQ::class,
          FusEvent::class,
          ServiceItemS::class,
          SaveStorage::class,
          SaveInstallLocation::class,
          AcceptUntrustedCertificate::class,
          ServiceItemX::class,
          ServiceItemG::class,
          PlainServiceItem::class,
          AccountSwitchSettings::class,
          PrivacyPolicySettings::class,
          ServiceItemAa::class,
          OpenProjectRequest::class,
          MarkHiddenRequest::class,
          MarkFavoriteRequest::class,
          SetDefaultOpenItemRequest::class,
          RemoveDefaultOpenItemRequest::class,
          InstallApplication::class,
          SecondPairPayload::class,
          ActivateApplication::class,
          ServiceItemAj::class,
          ServiceItemAk::class,
          RollbackApplication::class,
          DowngradeApplication::class,
          RenameApplicationData::class,
          SkipUpdateAction::class,
          InstallFeedjet::class,
          ReorderLocalToolsData::class,
          ReorderManuallyInstalledToolsData::class,
          UpdateLocalApplication::class,
          ReorderSubitemsData::class,
          AcceptLAAndInstallApplication::class,
          OpenUserVmOptionsFileRequest::class,
          ApplySettingsModel::class,
          SaveChannelSettings::class,
          ServiceItemAx::class
        ),
        kotlin.arrayOf<Gl<out Any?>>(
          H4(names[0], ServiceItemA),
          H4(names[16], ServiceItemW),
          SaveSettingsSerializer,
          H4(names[13], ServiceItemD),
          GetSettingsActionSerializer,
          H4(names[7], ServiceItemF),
          H4(names[5], ServiceItemR),
          H4(names[8], ServiceItemH),
          H4(names[9], ServiceItemI),
          StopActionSerializer,
          ShowLogFileActionSerializer,
          ShowDirectoryActionSerializer,
          OpenLinkRequestSerializer,
          H4(names[15], ServiceItemN),
          H4(names[4], ServiceItemO),
          UiFusGroupsRegistrationSerializer,
          H4(names[11], ServiceItemQ),
          JsonRecordSerializer,
          H4(names[17], ServiceItemS),
          H4(names[3], ServiceItemX),
          SaveStorageSerializer,
          SaveInstallLocationSerializer,
          AcceptUntrustedCertificateSerializer,
          H4(names[2], ServiceItemG),
          H4(names[1], PlainServiceItem),
          AccountSwitchSettingsSerializer,
          PrivacyPolicySettingsSerializer,
          H4(names[14], ServiceItemAa),
          OpenProjectRequestSerializer,
          MarkHiddenRequestSerializer,
          MarkFavoriteRequestSerializer,
          SetDefaultOpenItemRequestSerializer,
          RemoveDefaultOpenItemRequestSerializer,
          InstallApplicationSerializer,
          SecondPairPayloadSerializer,
          ActivateApplicationSerializer,
          ServiceItemAjSerializer,
          H4(names[12], ServiceItemAk),
          RollbackApplicationSerializer,
          StringPairSerializer,
          RenameApplicationDataSerializer,
          SkipUpdateActionSerializer,
          InstallFeedjetSerializer,
          ReorderLocalToolsDataSerializer,
          ReorderManuallyInstalledToolsDataSerializer,
          UpdateLocalApplicationSerializer,
          ReorderSubitemsDataSerializer,
          AcceptLAAndInstallApplicationSerializer,
          OpenUserVmOptionsFileRequestSerializer,
          ApplySettingsModelSerializer,
          SaveChannelSettingsSerializer,
          H4(names[10], ServiceItemAx)
        )
      )
      // setFlags receives a new zero-filled IntArray(3), only after HD has been built, and it is
      // skipped entirely when descriptors is null.
      if (descriptors != null) {
        BaseMessage.setFlags(IntArray(3))
      }
      return serializer
    }

    // Single-character chunks are additionally XORed with a fixed mask.
    private fun toXorCharArray(encoded: String): CharArray {
      var char: Char
      val chars: CharArray = encoded.toCharArray()

      // Only a one-character chunk is XORed with 119 here. Longer chunks pass unchanged to
      // buildString, which XORs every char, so a lone char gets both layers.
      if (chars.size < 2) {
        char = chars[0]
        chars[0] = (char.code xor 119).toChar()
      }
      return chars
    }

    // XORs every character with the key and a position-dependent value.
    private fun buildString(version_id: Int, chars: CharArray): String {
      var char: Char
      var pos = 0

      while (pos < chars.size) {
        char = chars[pos]
        // pos % 7 picks the table entry, so the masks repeat every seven chars: pos 9 uses the
        // same entry as pos 2. Each entry is XORed with version_id first, so the two loops get
        // different masks from one table.
        chars[pos] = (char.code xor (version_id xor
              when (pos % 7) {
                0 -> 112
                1 -> 37
                2 -> 54
                3 -> 29
                4 -> 33
                5 -> 61
                else -> 119
              }
              )).toChar()
        pos++
      }
      // intern() returns the JVM's pooled instance, so equal decoded names share one String
      // object.
      return String(chars).intern()
    }

    // String table decoded once from length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private val names: Array<String> = run<kotlin.Array<String>> {
      // Although declared after the functions, names is filled when the companion is initialized,
      // before createSerializer can read it. updatePosition carries on across both loops, which
      // must fill exactly 18 slots between them; a 19th write throws
      // ArrayIndexOutOfBoundsException.
      kotlin.arrayOfNulls<String>(18).let { decoded ->
        var updatePosition = 0
        "".apply {
          val end = length
          var lastChar = 6.toChar()
          var pos = -1
          // pos starts at -1, so the first pass takes [0, 6). If 6 < end, the char at 6 gives the
          // next length and that chunk begins at 7. The loop breaks once a chunk's end reaches the
          // end of the string.
          while (true) {
            val version_id = 2
            pos++
            decoded[updatePosition++] = buildString(version_id, toXorCharArray(substring(pos, pos + lastChar.code)))
            lastChar = if ((pos + lastChar.code).also { p -> pos = p } < end) get(pos) else break
          }
        }.let {
          val end = it.length
          var lastChar = 10.toChar()
          var pos = -1
          while (true) {
            val version_id = 11
            pos++
            decoded[updatePosition++] = buildString(version_id, toXorCharArray(it.substring(pos, pos + lastChar.code)))
            lastChar = if ((pos + lastChar.code).also { p -> pos = p } < end) it[pos] else break
          }
        }

        decoded as kotlin.Array<String>
      }
    }
  }
}
