/*
 * Holds four values (an enabled flag, a progress id, a message and a cancellable flag) and takes
 * part in serialization in two ways. The companion's write encodes the values as elements 0 to 3.
 * The hidden constructor rebuilds an instance from a bitmask that records which of those elements
 * were decoded. The companion fills a shared string table once, when the class is initialised, and
 * the hidden constructor and toString read entries from it. Equality and hashing both cover all
 * four fields.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class BuildInfo {
	private val enabled: Boolean
	@SerialName("progress_id")
	private val progressId: String
	private val message: String
	private val cancellable: Boolean

	constructor(enabled: Boolean, progressId: String, message: String, cancellable: Boolean) {
		this.enabled = enabled
		this.progressId = progressId
		this.message = message
		this.cancellable = cancellable
	}

	/**
	 * The deserializer calls this constructor. Bits 0 to 3 of seen1 mark elements 0 to 3 as
	 * present, and the first clear bit throws MissingFieldException with an entry from the table.
	 * For example, seen1 = 7 (binary 0111) passes the first three checks and fails at cancellable.
	 * The sequential decode path passes Int.MAX_VALUE, which sets every bit.
	 */
	@Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""), level = DeprecationLevel.HIDDEN)
	constructor(seen1: Int, enabled: Boolean, progressId: String?, message: String?, cancellable: Boolean,
			serializationConstructorMarker: SerializationConstructorMarker?) {
		if ((seen1 and 1) == 0) {
			throw MissingFieldException(strings[0])
		}
		this.enabled = enabled
		if ((seen1 and 2) == 0) {
			throw MissingFieldException(strings[2])
		}
		// The bit check just above confirms this element was decoded, so the non-null assertion
		// depends on the decoder having produced a String for it.
		this.progressId = progressId!!
		if ((seen1 and 4) == 0) {
			throw MissingFieldException(strings[1])
		}
		this.message = message!!
		if ((seen1 and 8) == 0) {
			throw MissingFieldException(strings[6])
		}
		this.cancellable = cancellable
	}

	/**
	 * Table entries act as labels between the field values, which appear in declaration order.
	 */
	override fun toString(): String {
		val builder = StringBuilder()
		return builder.append(strings[4]).append(enabled).append(strings[3]).append(progressId).append(strings[8]).append(message)
			.append(strings[10]).append(cancellable).append("").toString()
	}

	/**
	 * Each boolean counts as 1 or 0, folded in with the usual multiplier of 31, so that equal
	 * objects under equals hash alike.
	 */
	override fun hashCode(): Int {
		var result = if (enabled) 1 else 0
		result = result * 31 + progressId.hashCode()
		result = result * 31 + message.hashCode()
		return result * 31 + (if (cancellable) 1 else 0)
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		}
		if (other !is BuildInfo) {
			return false
		}
		return enabled == other.enabled && progressId == other.progressId && message == other.message && cancellable == other.cancellable
	}

	companion object Companion {

	  private val strings: Array<String>

	  init{
		// Each character is XORed with the chunk key and with a position value that repeats every
		// 7 characters. Applying the same XOR again gives back the input.
		val cipher = object {
		  fun decryptString(key: Int, charArray: CharArray): String {
			var i = 0
			while (i < charArray.size) {
			  val xorOperand = when (i % 7) {
				0 -> 71
				1 -> 13
				2 -> 125
				3 -> 81
				4 -> 124
				5 -> 98
				else -> 28
			  }
			  charArray[i] = (charArray[i].toInt() xor key xor xorOperand).toChar()
			  i+=1
			}
			return String(charArray).intern()
		  }
		  // A chunk shorter than two characters gets an extra XOR with 28 on its first character
		  // before the cycling XOR.
		  fun prepareChars(string: String): CharArray {
			val charArray = string.toCharArray()
			if (charArray.size < 2) {
			  charArray[0] = (charArray[0].toInt() xor 28).toChar()
			}
			return charArray
		  }
		}
		// Decodes the string table from its length-prefixed, XOR-encoded chunks, which come in two parts.
		val decrypted = Array<String>(13) { "" }
		var index = 0
		var data = ""
		var dataLength = data.length
		var chunkLength = 7
		var position = -1
		var key = 23
		var secondPart = false
		// Each pass decodes chunkLength characters into the next table slot, then reads the next
		// length from the character after the chunk. When the first part runs out, the loop
		// switches to the second part's data, key and starting length. When the second part runs
		// out, the loop ends.
		while (true) {
		  position++
		  val chunk = data.substring(position, position + chunkLength)
		  decrypted[index++] = cipher.decryptString(key, cipher.prepareChars(chunk))
		  position += chunkLength
		  if (position < dataLength) {
			chunkLength = data[position].toInt()
		  } else if (!secondPart) {
			data = ""
			dataLength = data.length
			chunkLength = 4
			position = -1
			key = 75
			secondPart = true
		  } else {
			break
		  }
		}
		this.strings = decrypted

	  }

	  /**
	   * The serializer calls this between beginStructure and endStructure. The element indices
	   * here must match the descriptor order and the bit positions the deserializer sets.
	   */
	  @JvmStatic
	  fun write(self: BuildInfo, output: CompositeEncoder, serialDesc: SerialDescriptor) {
		output.encodeBooleanElement(serialDesc, 0, self.enabled)
		output.encodeStringElement(serialDesc, 1, self.progressId)
		output.encodeStringElement(serialDesc, 2, self.message)
		output.encodeBooleanElement(serialDesc, 3, self.cancellable)

	  }
	}

}
