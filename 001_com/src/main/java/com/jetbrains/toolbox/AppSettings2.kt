/*
 * Holds a set of application settings as mutable properties with defaults, and supports
 * rebuilding, writing, updating and comparing them. A table of strings, built once in the
 * companion from two encoded sequences, supplies default texts, the keys used by applyField and
 * the labels used by toString. The synthesized constructor rebuilds an instance from a presence
 * bitmask. writeSelf emits only the fields that differ from their defaults unless forced, and
 * applyField updates one property by key. Equality and hashing cover all fourteen properties.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import c.b.d.Il
import c.b.e.Json
import c.b.e.JsonElement
import c.b.e.boolean
import c.b.e.content
import c.b.e.jsonPrimitive
import kotlin.aA
import kotlin.jvm.vM
import kotlin.oQ
import kotlin.oy

/**
 * Property order fixes the element index used by writeSelf (0 for userToken through 13 for
 * firstRun) and the presence bit in seen0, which is 1 shl index.
 */
@Gq
class AppSettings2(
  var userToken: String? = null,
  var autoUpdate: Boolean = true,
  var checkOnStart: Boolean = true,
  var notifyEnabled: Boolean = true,
  var betaChannel: Boolean = true,
  var installPath: String? = null,
  var silentMode: Boolean = false,
  var telemetryEnabled: Boolean = false,
  var minimized: Boolean = false,
  var locale: String = decodedStrings[15],
  val hiddenItems: MutableList<String> = mutableListOf(),
  var downloadUrl: String? = null,
  var channelName: String = decodedStrings[18],
  @Gp("__MIGRATED__") var firstRun: Boolean = false
) {
  @oy(
    a = "This synthesized declaration should not be used directly",
    b = oQ(a = ""),
    c = aA.HIDDEN
  )
  /**
   * Bit i of seen0 selects the passed value for the property at index i, and a clear bit
   * substitutes a default. For example, seen0 = 0x0003 keeps userToken and autoUpdate and defaults
   * the other twelve properties; locale is index 9, so its bit is 0x0200. The marker parameter
   * only serves to distinguish this constructor's signature.
   */
  constructor(
    seen0: Int,
    userToken: String?,
    autoUpdate: Boolean,
    checkOnStart: Boolean,
    notifyEnabled: Boolean,
    betaChannel: Boolean,
    installPath: String?,
    silentMode: Boolean,
    telemetryEnabled: Boolean,
    minimized: Boolean,
    locale: String,
    hiddenItems: MutableList<String>,
    downloadUrl: String?,
    channelName: String,
    @Gp("__MIGRATED__") firstRun: Boolean,
    @Suppress("UNUSED_PARAMETER") serializationConstructorMarker: Ij?
  ) : this(
    // each bit of seen0 marks a value that was present in the input
    if (seen0 and 0x0001 != 0) userToken else null,
    if (seen0 and 0x0002 != 0) autoUpdate else true,
    if (seen0 and 0x0004 != 0) checkOnStart else true,
    if (seen0 and 0x0008 != 0) notifyEnabled else true,
    if (seen0 and 0x0010 != 0) betaChannel else true,
    if (seen0 and 0x0020 != 0) installPath else null,
    if (seen0 and 0x0040 != 0) silentMode else false,
    if (seen0 and 0x0080 != 0) telemetryEnabled else false,
    if (seen0 and 0x0100 != 0) minimized else false,
    if (seen0 and 0x0200 != 0) locale else decodedStrings[31],
    if (seen0 and 0x0400 != 0) hiddenItems else mutableListOf(),
    if (seen0 and 0x0800 != 0) downloadUrl else null,
    if (seen0 and 0x1000 != 0) channelName else decodedStrings[5],
    if (seen0 and 0x2000 != 0) firstRun else false
  )

  companion object {
    // Strings are stored encoded in two length-prefixed chunk sequences with different seeds.
    private val decodedStrings = run {
      // Thirty-eight slots are filled in order by the decoded chunks, so each table index follows
      // the chunk's position across the two sequences.
      val strings = Array(38) { "" }
      var n = 0
      var data = ""
      var length = data.length
      var chunk = 0x16
      var printable = -1
      var seed = 122
      var secondPart = false
      // Each pass steps over the length character, decodes the next chunk characters with the
      // current seed, stores the result, and reads the character right after the chunk as the next
      // chunk length. When the first sequence runs out, the loop restarts on the second with an
      // initial length of 5 and seed 29, and it stops when that sequence runs out too.
      while (true) {
        printable++
        val sub = data.substring(printable, printable + chunk)
        strings[n++] = decodeChars(seed, sub.toXorChars())
        printable += chunk
        if (printable < length) {
          chunk = data[printable].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        chunk = 5
        printable = -1
        seed = 29
        secondPart = true
      }
      strings
    }

    // One shared Json instance is built once, with useArrayPolymorphism enabled.
    val serializer = Json { useArrayPolymorphism = true }

    // XORs each character in place with keyOffset xor a key chosen by position modulo 7, cycling
    // through seven constants. For keyOffset 122 at position 9, the index is 2, the key is 18 and
    // the mask is 122 xor 18 = 104. The passed array is overwritten, and the resulting string is
    // interned.
    private fun decodeChars(keyOffset: Int, pathBytes: CharArray): String {
      var e = 0
      while (pathBytes.size > e) {
        val char = pathBytes[e]
        val index = e.rem(7)
        pathBytes[e] = (char.code xor (keyOffset xor
          when (index) {
            0 -> 44
            1 -> 109
            2 -> 18
            3 -> 4
            4 -> 41
            5 -> 21
            else -> 16
          })
          ).toChar()
        e += 1
      }
      return String(pathBytes).intern()
    }

    // Only a single-character string is altered, by flipping bit 0x10 of its one character; longer
    // strings come back as their plain characters.
    private fun String.toXorChars(): CharArray {
      val dirName = this.toCharArray()
      if (dirName.size < 2) {
        val char = dirName[0]
        val int = char.toInt()
        val newData = 0x10
        dirName[0] = int.xor(newData).toChar()
      }
      return dirName
    }


    // Each property is written at its index when it differs from the value the primary constructor
    // gives it, or when output.a(serialDesc, index) returns true for that index. Nullable strings
    // go through output.b with Il.b, the list goes through Hj(Il.b), and booleans and plain
    // strings go through output.a.
    @vM
    fun writeSelf(
      self: AppSettings2,
      output: Hb,
      serialDesc: GB
    ) {
      if (self.userToken != null || output.a(serialDesc, 0)) {
        output.b(serialDesc, 0, Il.b, self.userToken)
      }
      if (self.autoUpdate != true || output.a(serialDesc, 1)) {
        val bool = self.autoUpdate
        output.a(serialDesc, 1, bool)

      }
      if (self.checkOnStart != true || output.a(serialDesc, 2)) {
        val bool = self.checkOnStart
        output.a(serialDesc, 2, bool)

      }
      if (self.notifyEnabled != true || output.a(serialDesc, 3)) {
        val bool = self.notifyEnabled
        output.a(serialDesc, 3, bool)

      }
      if (self.betaChannel != true || output.a(serialDesc, 4)) {
        val bool = self.betaChannel
        output.a(serialDesc, 4, bool)

      }
      if (self.installPath != null || output.a(serialDesc, 5)) {
        output.b(serialDesc, 5, Il.b, self.installPath)
      }
      if (self.silentMode != false || output.a(serialDesc, 6)) {
        val bool = self.silentMode
        output.a(serialDesc, 6, bool)

      }
      if (self.telemetryEnabled != false || output.a(serialDesc, 7)) {
        val bool = self.telemetryEnabled
        output.a(serialDesc, 7, bool)

      }
      if (self.minimized != false || output.a(serialDesc, 8)) {
        val bool = self.minimized
        output.a(serialDesc, 8, bool)

      }
      if (self.locale != decodedStrings[15] || output.a(serialDesc, 9)) {
        val str = self.locale
        output.a(serialDesc, 9, str)

      }
      // The comparison uses list equality, so any empty list counts as the default and is skipped
      // unless output.a forces it.
      if (self.hiddenItems != mutableListOf<String>() || output.a(serialDesc, 10)) {
        output.a(serialDesc, 10, Hj(Il.b), self.hiddenItems)
      }

      if (self.downloadUrl != null || output.a(serialDesc, 11)) {
        output.b(serialDesc, 11, Il.b, self.downloadUrl)
      }
      if (self.channelName != decodedStrings[18] || output.a(serialDesc, 12)) {
        val str = self.channelName
        output.a(serialDesc, 12, str)

      }
      if (self.firstRun != false || output.a(serialDesc, 13)) {
        val bool = self.firstRun
        output.a(serialDesc, 13, bool)

      }
    }
  }

  // Sets the single property named by the key from a JSON primitive; unknown keys are ignored.
  fun applyField(field: String, value: JsonElement) {
    val ds = decodedStrings
    // Only eleven properties have keys here, so hiddenItems, downloadUrl and channelName cannot be
    // set through this method. Boolean properties read the primitive's boolean, and string
    // properties read its content.
    when (field) {
      ds[37] -> {
        userToken = value.jsonPrimitive.content
      }
      ds[34] -> {
        autoUpdate = value.jsonPrimitive.boolean
      }
      ds[35] -> {
        checkOnStart = value.jsonPrimitive.boolean
      }
      ds[28] -> {
        notifyEnabled = value.jsonPrimitive.boolean
      }
      ds[7] -> {
        betaChannel = value.jsonPrimitive.boolean
      }
      ds[13] -> {
        installPath = value.jsonPrimitive.content
      }
      ds[10] -> {
        silentMode = value.jsonPrimitive.boolean
      }
      ds[14] -> {
        telemetryEnabled = value.jsonPrimitive.boolean
      }
      ds[9] -> {
        minimized = value.jsonPrimitive.boolean
      }
      ds[24] -> {
        locale = value.jsonPrimitive.content
      }
      ds[12] -> {
        firstRun = value.jsonPrimitive.boolean
      }

    }
  }

  /**
   * Places a label from the table before each property value, in declaration order. Null values
   * appear as the text null, and the list contributes its own toString.
   */
  override fun toString(): String =
    decodedStrings[23] +
            userToken +
            decodedStrings[8] +
            autoUpdate +
            decodedStrings[16] +
            checkOnStart +
            decodedStrings[2] +
            notifyEnabled +
            decodedStrings[26] +
            betaChannel +
            decodedStrings[6] +
            installPath +
            decodedStrings[0] +
            silentMode +
            decodedStrings[3] +
            telemetryEnabled +
            decodedStrings[30] +
            minimized +
            decodedStrings[20] +
            locale +
            decodedStrings[21] +
            hiddenItems +
            decodedStrings[32] +
            downloadUrl +
            decodedStrings[27] +
            channelName +
            decodedStrings[22] +
            firstRun + ""

  /**
   * Folds the properties in declaration order with a multiplier of 31. Null strings and false
   * contribute 0 and true contributes 1, which keeps the result consistent with equals, since both
   * use the same fourteen properties.
   */
  override fun hashCode(): Int = run {
    var result = if (userToken != null) userToken.hashCode() else 0
    result = 31 * result + if (autoUpdate) 1 else 0
    result = 31 * result + if (checkOnStart) 1 else 0
    result = 31 * result + if (notifyEnabled) 1 else 0
    result = 31 * result + if (betaChannel) 1 else 0
    result = 31 * result + if (installPath != null) installPath.hashCode() else 0
    result = 31 * result + if (silentMode) 1 else 0
    result = 31 * result + if (telemetryEnabled) 1 else 0
    result = 31 * result + if (minimized) 1 else 0
    result = 31 * result + locale.hashCode()
    result = 31 * result + hiddenItems.hashCode()
    result = 31 * result + if (downloadUrl != null) downloadUrl.hashCode() else 0
    result = 31 * result + channelName.hashCode()
    result = 31 * result + if (firstRun) 1 else 0
    result
  }

  /**
   * The identity check returns early. Otherwise any other type is unequal, and every property,
   * including the list contents, must match.
   */
  override fun equals(other: Any?): Boolean = when {
    this === other -> true
    other !is AppSettings2 -> false
    else -> userToken == other.userToken &&
            autoUpdate == other.autoUpdate &&
            checkOnStart == other.checkOnStart &&
            notifyEnabled == other.notifyEnabled &&
            betaChannel == other.betaChannel &&
            installPath == other.installPath &&
            silentMode == other.silentMode &&
            telemetryEnabled == other.telemetryEnabled &&
            minimized == other.minimized &&
            locale == other.locale &&
            hiddenItems == other.hiddenItems &&
            downloadUrl == other.downloadUrl &&
            channelName == other.channelName &&
            firstRun == other.firstRun
  }
}
