/*
 * Holds an application id and a channel id as an immutable serializable pair that is compared and
 * hashed by value. The serializer-facing constructor builds an instance from a bitmask of the
 * fields that were read and rejects input that lacks either field. writeSelf emits both fields in
 * index order, 0 then 1. Text for toString and for the missing-field errors comes from a private
 * table, which the companion fills once at class initialization through decodeStrings and
 * xorChars. EMPTY is a shared instance whose two fields are both empty strings.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

/**
 * In the bitmask constructor, bit 0 of seen1 marks applicationId as read and bit 1 marks
 * channelId. A clear bit throws MissingFieldException, so seen1 = 1 fails on channelId and seen1 =
 * 3 builds the object.
 */
@Serializable
public class ApplicationChannel(
  @SerialName("application_id")
  public final val applicationId: String,
  @SerialName("channel_id")
  public final val channelId: String
) {
  // Used by the serializer; both fields are required.
  public constructor(
    seen1: Int,
    applicationId: String?,
    channelId: String?,
    serializationConstructorMarker: SerializationConstructorMarker?
  ) : this(
    if ((seen1 and 1) == 0) throw MissingFieldException(strings[0]) else applicationId!!,
    if ((seen1 and 2) == 0) throw MissingFieldException(strings[7]) else channelId!!
  )

  /**
   * Returns true only when both ids are empty. A non-empty applicationId gives false without
   * channelId being checked, so EMPTY passes and any instance with a non-empty field does not.
   */
  public fun isEmpty(): Boolean = if (applicationId.isEmpty()) channelId.isEmpty() else false

  /**
   * Joins two fixed table entries with the two ids, applicationId first.
   */
  public override fun toString(): String =
      "${strings[4]}${applicationId}${strings[3]}${channelId}"

  public override fun hashCode(): Int {
    var rr: Int
    // Computes 31 times the applicationId hash plus the channelId hash; for field hashes 2 and 5
    // the result is 67. Instances that are equal under equals have equal fields and so get equal
    // hashes.
    rr = 31
    rr = rr * applicationId.hashCode() + channelId.hashCode()
    return rr
  }

  public override fun equals(other: Any?): Boolean {
    var j: Int
    var i: Int
    // The same reference gives true at once, and anything that is not an ApplicationChannel, null
    // included, gives false.
    i = if (this === other) {
      1
    } else {
      val x: Boolean
      if (other is ApplicationChannel) {
        x = true
      } else {
        x = false
      }
      if (x == false) {
        0
      } else {
        val q: ApplicationChannel
        q = other as ApplicationChannel
        val t0: Int
        val t1: Int
        val t2: Int
        val t3: Int
        val x_0: Int
        val x_1: Int
        val t4: Int
        val t5: Int
        // The 0/1 flags below only carry this applicationId result forward. channelId is compared
        // only when the application ids match, and both must match for a true result.
        if (applicationId == q.applicationId) {
          x_0 = 1
        } else {
          x_0 = 0
        }
        if (x_0 != 0) {
          t0 = 1
        } else {
          t0 = 0
        }
        if (t0 != 0) {
          x_1 = 1
        } else {
          x_1 = 0
        }
        if (x_1 != 0) {
          t1 = 1
        } else {
          t1 = 0
        }
        if (t1 != 0) {
          t4 = 1
        } else {
          t4 = 0
        }
        if (t4 != 0) {
          t5 = 1
        } else {
          t5 = 0
        }
        if (t5 != 0) {
          j = 1
        } else {
          j = 0
        }
        val t6: Int
        val t7: Int
        if (j != 0) {
          t2 = 1
        } else {
          t2 = 0
        }
        if (t2 != 0) {
          t3 = 1
        } else {
          t3 = 0
        }
        if (t3 != 0) {
          t6 = 1
        } else {
          t6 = 0
        }
        if (t6 != 0) {
          t7 = 1
        } else {
          t7 = 0
        }
        if (t7 != 0) {
          val x_2: Boolean
          if (channelId == q.channelId) {
            x_2 = true
          } else {
            x_2 = false
          }
          if (x_2 == false) {
            0
          } else {
            1
          }
        } else {
          0
        }
      }
    }
    return i != 0
  }

  public companion object {
    @JvmStatic
    public val EMPTY: ApplicationChannel = ApplicationChannel("", "")

    /**
     * Filled once by decodeStrings during companion initialization. toString reads entries 3 and
     * 4, and the bitmask constructor reads entries 0 and 7 for its error messages.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Writes applicationId as element 0 and channelId as element 1, always both and in that order.
     * output must already be opened on serialDesc, because this method neither begins nor ends the
     * structure.
     */
    @JvmStatic
    public final fun writeSelf(
      self: ApplicationChannel,
      output: CompositeEncoder,
      serialDesc: SerialDescriptor
    ): Unit {
      var t0: CompositeEncoder
      var t1: SerialDescriptor
      var t2: Int
      val t3: String
      val t4: String
      t0 = output
      t1 = serialDesc
      t2 = 0
      t3 = self.applicationId
      t0.encodeStringElement(t1, t2, t3)
      t0 = output
      t1 = serialDesc
      t2 = 1
      t4 = self.channelId
      t0.encodeStringElement(t1, t2, t4)
    }

    // Unpacks the two length-prefixed string blocks into the string table.
    private fun decodeStrings(): Array<String> {
      // Fills nine slots in order through j. The first block is 14 chars long, and each later
      // block's length is read from the char right after the previous block. A second pass then
      // restarts with length 10 and key 0x7b.
      val result: Array<String?> = arrayOfNulls(9)
      var j: Int = 0
      var string: String = ""
      var maxlen: Int = string.length
      var block: Int = 14
      var i: Int = -1
      var key: Int = 0x5b
      var second: Boolean = false
      l@while (true) {
        val value: String = xorChars(string.substring(++i, block + i), key)
        result[j++] = value
        i += block
        if (i < maxlen) {
          block = string[i].code
          continue@l
        }
        if (second) {
          break@l
        }
        second = true
        string = ""
        maxlen = string.length
        block = 10
        i = -1
        key = 0x7b
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    /**
     * XORs each char with c0 combined with a mask chosen by its position modulo 7, so position 7
     * reuses the mask of position 0. The result is interned so that equal strings share one
     * instance.
     */
    private fun xorChars(string: String, c0: Int): String {
      val chars: CharArray = string.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 21).toChar()
      }
      var j: Int = 0
      l@while (true) {
        if (chars.size <= j) {
          break
        }
        val key: Char = chars[j]
        val mask: Int
        when (j % 7) {
          0 -> {
            mask = 88
          }
          1 -> {
            mask = 95
          }
          2 -> {
            mask = 104
          }
          3 -> {
            mask = 118
          }
          4 -> {
            mask = 77
          }
          5 -> {
            mask = 37
          }
          else -> {
            mask = 21
          }
        }
        chars[j] = (key.code xor (c0 xor mask)).toChar()
        j++
      }
      return String(chars).intern()
    }
  }
}
