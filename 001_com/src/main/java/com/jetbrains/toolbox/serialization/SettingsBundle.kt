/*
 * Holds a list of RemoteConfig2 items, an optional EventMessage and a name, and supplies the write
 * routine that its serializer calls. The constructor that takes seen1 is the one deserialization
 * calls. It fetches AppDescriptor.getKey() and forwards to a private constructor, which turns the
 * seen1 bits into field values. toString, hashCode and equals all use the same three fields.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import kotlin.jvm.JvmStatic

@Gq
class SettingsBundle(val items: List<RemoteConfig2>, val metadata: EventMessage? = null, private val name: String = "") {
	/**
	 * Bit 1 of seen1 must be set, or bn is thrown. For example, seen1 = 5 with a key gives items,
	 * a null metadata and the decoded name. Without a key it gives items, null and "".
	 */
	constructor(seen1: Int, items: List<RemoteConfig2>?, metadata: EventMessage?, name: String?, serializationConstructorMarker: Ij?) :
		this(AppDescriptor.getKey(), seen1, items, metadata, name)

	// optional elements keep their defaults when not seen or when no key is set
	private constructor(key: String?, seen1: Int, items: List<RemoteConfig2>?, metadata: EventMessage?, name: String?) : this(
		if ((seen1 and 1) == 0) throw bn(stringTable[1]) else items!!,
		if ((seen1 and 2) != 0 && key != null) metadata else null,
		if ((seen1 and 4) != 0 && key != null) name!! else ""
	)

	companion object {
		private val stringTable = Array(7) { "" }

		init {
			// decodes the string table from two packed strings
			var count = 0
			var s = ""
			var len = s.length
			var offset = 10
			var i = -1
			var k = 54
			var firstPass = true
			while (true) {
				i++
				stringTable[count++] = decode(k, unmask(s.substring(i, i + offset)))
				i += offset
				if (i < len) {
					offset = s[i].code
					continue
				}
				if (!firstPass) break
				s = ""
				len = s.length
				offset = 6
				i = -1
				k = 15
				firstPass = false
			}
		}

		// The serializer() method of SettingsBundleCompanion returns
		// SettingsBundleSerializer.INSTANCE.
		val Companion = SettingsBundleCompanion()

		private fun unmask(s: String): CharArray {
			val xs = s.toCharArray()
			if (xs.size < 2) {
				xs[0] = (xs[0].code xor 0x37).toChar()
			}
			return xs
		}

		private fun decode(i: Int, xs: CharArray): String {
			var xi = 0
			val len = xs.size
			while (true) {
				if (len > xi) {
					val k = when (xi % 7) {
						0 -> 46
						1 -> 81
						2 -> 124
						3 -> 63
						4 -> 66
						5 -> 38
						else -> 55
					}
					xs[xi] = (xs[xi].code xor (i xor k)).toChar()
					++xi
				}
				else {
					break
				}
			}
			return String(xs).intern()
		}

		@JvmStatic
		fun write(self: SettingsBundle, output: Hb, serialDesc: GB) {
			output.a(serialDesc, 0/*items*/, Hj(RemoteConfigSerializer2.INSTANCE), self.items)
			// items is always written. metadata and name are written only when they differ from
			// their defaults or when output.a returns true for that element index.
			if (self.metadata != null || output.a(serialDesc, 1/*metadata*/)) output.b(serialDesc, 1/*metadata*/, EventMessageSerializer.INSTANCE, self.metadata)
			if (self.name != "" || output.a(serialDesc, 2/*name*/)) output.a(serialDesc, 2/*name*/, self.name)
		}
	}
	override fun toString() = "${stringTable[4]}$items${stringTable[3]}$metadata${stringTable[0]}$name"
	/**
	 * This is the usual 31-multiplier combination. A null metadata contributes 0.
	 */
	override fun hashCode(): Int {
		var result: Int = items.hashCode()
		result = 31 * result + (metadata?.hashCode() ?: 0)
		result = 31 * result + name.hashCode()
		return result
	}

	/**
	 * Equality compares all three fields, including the private name.
	 */
	override fun equals(other: Any?) = this === other || other is SettingsBundle && (items == other.items && metadata == other.metadata && name == other.name)
}
