/*
 * Holds one request record: a required context and event payload plus five metadata fields that
 * fall back to defaults. The companion's writeSelf emits fields by index 0 to 6, always writing
 * the first two and skipping optional ones that still hold their default. The hidden constructor
 * is the decoding path: a bitmask says which fields arrived, missing required ones throw, and the
 * rest take fallbacks. toString, hashCode and equals all cover the seven fields.
 */
package com.jetbrains.toolbox.model

import c.b.MissingFieldException
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.SerializationConstructorMarker
import com.jetbrains.toolbox.TelemetryManager
import java.time.Instant
import kotlin.jvm.JvmStatic

@Serializable
internal class RequestInfo {
	private val context : com.jetbrains.toolbox.model.Context
	private val target : com.jetbrains.toolbox.model.EventPayload
	private val name: String
	private val version: String
	private val locale: String
	private val channel: String
	private val timestamp : Long

	companion object {
		/**
		 * Shared by the constructor defaults, writeSelf and toString; it is built when the
		 * companion initializes, before any of them can run.
		 */
		private val strings: Array<String> = decodeStrings()
		@JvmStatic
		public fun writeSelf(self: com.jetbrains.toolbox.model.RequestInfo,
			                   output: CompositeEncoder, serialDesc: SerialDescriptor) {
			output.a(serialDesc, 0, com.jetbrains.toolbox.model.ContextSerializer, self.context)
			output.a(serialDesc, 1, com.jetbrains.toolbox.model.TargetSerializer.serializer, self.target)
			// A field is skipped only when it equals its default and the encoder's per-element
			// check for that index returns false; the same test repeats for indices 3 to 6.
			if (self.name != strings[0] || output.a(serialDesc, 2)) {
				output.a(serialDesc, 2, self.name)
			}
			// The default is recomputed at write time, so a stored version is skipped only if the
			// helper still returns the same value.
			if (self.version != TelemetryManager.jsonHelper.version() || output.a(serialDesc, 3)) {
				output.a(serialDesc, 3, self.version)
			}
			if (self.locale != "" || output.a(serialDesc, 4)) {
				output.a(serialDesc, 4, self.locale)
			}
			if (self.channel != strings[9] || output.a(serialDesc, 5)) {
				output.a(serialDesc, 5, self.channel)
			}
			// Compared with the current time, so a timestamp set even a millisecond earlier
			// differs and is written: a value of 1000 checked when now is 1001 is emitted.
			if (self.timestamp != Instant.now().toEpochMilli() || output.a(serialDesc, 6)) {
				output.a(serialDesc, 6, self.timestamp)
			}
		}

		/**
		 * Only single-character input is altered, XORed with 16; longer input passes through.
		 */
		private fun toCharArrayXor(c: String): CharArray {
			val charArray = c.toCharArray()
			if (charArray.size < 2) {
				charArray[0] = (charArray[0].code xor 16).toChar()
			}
			return charArray
		}

		/**
		 * XORs each char with i combined with a constant chosen by position mod 7, then interns
		 * the result.
		 */
		private fun xorDecode(i: Int, charArray: CharArray): String {
			var length = charArray.size
			for (i2 in 0 until length) {
				charArray[i2] = (charArray[i2].code xor (i xor when (i2 % 7) {
					0 -> 13
					1 -> 105
					2 -> 46
					3 -> 90
					4 -> 20
					5 -> 89
					else -> 16
				})).toChar()
			}
			return String(charArray).intern()
		}

		// Decodes the string table from two length-prefixed parts, each with its own key
		@Suppress("UNCHECKED_CAST")
		private fun decodeStrings(): Array<String> {
			// Sized for 22 entries; toString reads up to index 21.
			val strArr = arrayOfNulls<String>(22)
			var count = 0
			var str = ""
			var length = str.length
			var c = 2
			var key = 126
			var i = -1
			var lastPart = false
			while (true) {
				i++
				strArr[count++] = xorDecode(key, toCharArrayXor(str.substring(i, i + c)))
				i += c
				if (i < length) {
					c = str[i].code
					continue
				}
				if (lastPart) {
					break
				}
				str = ""
				length = str.length
				c = 19
				key = 119
				i = -1
				lastPart = true
			}
			return strArr as Array<String>
		}
	}

	/**
	 * Only context and target are required; each default is evaluated per call, so timestamp
	 * defaults to the moment of construction.
	 */
	constructor(context: com.jetbrains.toolbox.model.Context,
		          target: com.jetbrains.toolbox.model.EventPayload,
		          name: String = RequestInfo.strings[0],
		          version: String = TelemetryManager.jsonHelper.version(),
		          locale: String = "",
		          channel: String = RequestInfo.strings[9],
		          timestamp: Long = Instant.now().toEpochMilli()) {
		this.context = context
		this.target = target
		this.name = name
		this.version = version
		this.locale = locale
		this.channel = channel
		this.timestamp = timestamp
	}

	@Deprecated(message = "This synthesized declaration should not be used directly",
		replaceWith = kotlin.ReplaceWith(expression = ""),
		level = kotlin.DeprecationLevel.HIDDEN)
	constructor(seen1: Int,
		          context: com.jetbrains.toolbox.model.Context,
		          target: com.jetbrains.toolbox.model.EventPayload,
		          name: String,
		          version: String,
		          locale: String,
		          channel: String,
		          timestamp: Long,
		          serializationConstructorMarker: SerializationConstructorMarker?) {
		// The token decides whether decoded optional values are kept: when it is null, every
		// optional field takes its fallback even if the input supplied it.
		val token: String? = AppItem.controlToken()
		// Bit k of seen1 marks field k present: 1 context, 2 target, 4 name, 8 version, 16 locale,
		// 32 channel, 64 timestamp. With seen1 = 3 only context and target come from input and the
		// other five use fallbacks.
		if ((seen1 and 1) == 0) {
			// Context and target have no fallback, so a clear bit throws MissingFieldException
			// carrying a name from the table.
			throw MissingFieldException(RequestInfo.strings[2])
		} else {
			this.context = context
		}
		if ((seen1 and 2) == 0) {
			throw MissingFieldException(RequestInfo.strings[11])
		} else {
			this.target = target
		}
		if ((seen1 and 4) == 0) {
			this.name = RequestInfo.strings[4]
		} else {
			this.name = if (token == null) RequestInfo.strings[4] else name
		}
		if ((seen1 and 8) == 0) {
			this.version = TelemetryManager.jsonHelper.version()
		} else {
			this.version = if (token == null) TelemetryManager.jsonHelper.version() else version
		}
		if ((seen1 and 16) == 0) {
			this.locale = ""
		} else {
			this.locale = if (token == null) "" else locale
		}
		if ((seen1 and 32) == 0) {
			this.channel = RequestInfo.strings[6]
		} else {
			this.channel = if (token == null) RequestInfo.strings[6] else channel
		}
		if ((seen1 and 64) == 0) {
			this.timestamp = Instant.now().toEpochMilli()
		} else {
			// The fallback is the decode time, not a time carried by the input.
			this.timestamp = if (token == null) Instant.now().toEpochMilli() else timestamp
		}
	}

	public override fun toString(): String {
		// Table labels are interleaved with each field's value in declaration order, ending with
		// an empty suffix.
		return RequestInfo.strings[13] + context.toString() + RequestInfo.strings[21] + target.toString() + RequestInfo.strings[1] + name +
			RequestInfo.strings[12] + version + RequestInfo.strings[20] + locale + RequestInfo.strings[3] + channel + RequestInfo.strings[7] + timestamp.toString() + ""
	}

	public override fun hashCode(): Int {
		var result = context.hashCode()
		// Combines all seven fields in order with the usual multiplier of 31, matching the fields
		// equals compares.
		result = 31 * result + target.hashCode()
		result = 31 * result + name.hashCode()
		result = 31 * result + version.hashCode()
		result = 31 * result + locale.hashCode()
		result = 31 * result + channel.hashCode()
		result = 31 * result + timestamp.hashCode()
		return result
	}

	public override fun equals(other: Any?): Boolean {
		if (this === other) {
			return true
		} else if (other !is RequestInfo) {
			return false
		} else {
			val that: RequestInfo = other
			// Every field is compared, timestamp included, so two requests built a millisecond
			// apart with default timestamps are not equal.
			return context == that.context && target == that.target && name == that.name && version == that.version && locale == that.locale && channel == that.channel && timestamp == that.timestamp
		}
	}
}
