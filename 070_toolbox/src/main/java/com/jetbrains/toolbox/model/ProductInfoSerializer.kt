/*
 * Converts ProductInfo to and from an encoding of element indices 0 to 10. deserialize opens a
 * read on descriptor and stores each element in its own local. It ORs one bit per element into
 * localCode, closes the read, and passes the locals and the bit set to the ProductInfo
 * constructor, so unread elements stay null. serialize opens a write on the same descriptor and
 * leaves field output to ProductInfo.write. strings is declared above init, and Kotlin runs
 * initializers in textual order, so the table is ready before the descriptor is built from it.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.a.Gz
import c.b.b.GD
import c.b.bo
import c.b.c.Ha
import c.b.c.Hd
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.Hl
import c.b.d.In

import com.jetbrains.toolbox.BaseMessage

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly")
public object ProductInfoSerializer: HL<ProductInfo> {
	/**
	 * Entry order follows element indices: entry 7 wraps PluginInfoSerializer and index 7 reads
	 * plugins. Entries 6 and 10, the two wrapped in Gz.a, are the ones deserialize reads with
	 * input.b instead of input.a or input.i.
	 */
	public override fun a(): Array<Gl<*>> = arrayOf(
			In.b,
			In.b,
			In.b,
			In.b,
			Hl(In.b),
			In.b,
			Gz.a(
				In.b
			),
			Hl(
				PluginInfoSerializer
			),
			IdeaPathsSerializer,
			In.b,
			Gz.a(
				ProductConfigSerializer
			),
		)

	public override fun deserialize(decoder: Hf): ProductInfo {
		val globalCode = 0
		// Bit n marks index n as read; for example, reading indices 0 and 7 leaves 0x1 or 0x80 =
		// 0x81.
		var localCode = globalCode
		val bitMask0: Array<BaseMessage>?


		var localDefaultConfigDirectory = null as String?
		var localIdeaPaths = null as IdeaPaths?
		var localIncompatibleVmoptions = null as List<String>?
		var localPlugins = null as List<PluginInfo>?
		var localPluginsDirectory = null as String?
		var localProductCode = null as String?
		var localProductConfig = null as ProductConfig?
		var localProductName = null as String?
		var localStartupWmClass = null as String?
		var localUserVmoptionsPath = null as String?
		var localVmoptionsContent = null as String?

		bitMask0 = PluginDescriptor.getHolder()
		val desc: GD = descriptor

		val input: Ha = decoder.e(desc)
		val sequential = input.b()
		if (sequential) {
			// All elements are read in index order here, so every bit is set at once; 0x7fffffff
			// covers the eleven bits 0x1 to 0x400.
			localCode = 0x7fffffff
			localProductCode = input.i(desc, 0)
			localProductName = input.i(desc, 1)
			localVmoptionsContent = input.i(desc, 2)
			localUserVmoptionsPath = input.i(desc, 3)
			localIncompatibleVmoptions = input.a(desc, 4, Hl(In.b))
			localStartupWmClass = input.i(desc, 5)
			localDefaultConfigDirectory = input.b(desc, 6, In.b)
			localPlugins = input.a(desc, 7, Hl(
					PluginInfoSerializer
				))
			localIdeaPaths = input.a(desc, 8, IdeaPathsSerializer)
			localPluginsDirectory = input.i(desc, 9)
			localProductConfig = input.b(desc, 10, ProductConfigSerializer)
		}
		// Without a holder the element loop also runs after a sequential read
		if (!sequential || bitMask0 == null) {
			loop@ while (true) {
				var idx: Int = input.b(desc)
				// Without a holder each element falls through to the ones after it
				while (true) {
					// Any index other than -1 to 10 ends the read by throwing bo with that index.
					when (idx) {
						-1 -> break@loop
						0 -> {
							localProductCode = input.i(desc, 0)
							localCode = localCode or 0x1
						}
						1 -> {
							localProductName = input.i(desc, 1)
							localCode = localCode or 0x2
						}
						2 -> {
							localVmoptionsContent = input.i(desc, 2)
							localCode = localCode or 0x4
						}
						3 -> {
							localUserVmoptionsPath = input.i(desc, 3)
							localCode = localCode or 0x8
						}
						4 -> {
							// Unlike the sequential branch, the current local is passed as the
							// last argument, as it also is for indices 6, 7, 8 and 10.
							localIncompatibleVmoptions = input.a(desc, 4, Hl(In.b), localIncompatibleVmoptions)
							localCode = localCode or 0x10
						}
						5 -> {
							localStartupWmClass = input.i(desc, 5)
							localCode = localCode or 0x20
						}
						6 -> {
							localDefaultConfigDirectory = input.b(desc, 6, In.b, localDefaultConfigDirectory)
							localCode = localCode or 0x40
						}
						7 -> {
							localPlugins = input.a(desc, 7, Hl(
								PluginInfoSerializer
							), localPlugins)
							localCode = localCode or 0x80
						}
						8 -> {
							localIdeaPaths = input.a(desc, 8, IdeaPathsSerializer, localIdeaPaths)
							localCode = localCode or 0x100
						}
						9 -> {
							localPluginsDirectory = input.i(desc, 9)
							localCode = localCode or 0x200
						}
						10 -> {
							localProductConfig = input.b(desc, 10, ProductConfigSerializer, localProductConfig)
							localCode = localCode or 0x400
						}
						else -> throw bo(idx)
					}
					if (bitMask0 != null) continue@loop
					// Starting from idx 8, the fall-through reads 8, 9 and 10 and sets 0x100,
					// 0x200 and 0x400. It then stops at index 10 without asking input for another
					// index.
					if (idx == 10) break@loop
					idx++
				}
			}
		}

		// The read is closed once per call, whichever branch ran, before the result is built.
		input.a(desc)
		return ProductInfo(
			code = localCode,
			productCode = localProductCode,
			productName = localProductName,
			vmoptionsContent = localVmoptionsContent,
			userVmoptionsPath = localUserVmoptionsPath,
			incompatibleVmoptions = localIncompatibleVmoptions,
			startupWmClass = localStartupWmClass,
			defaultConfigDirectory = localDefaultConfigDirectory,
			plugins = localPlugins,
			ideaPaths = localIdeaPaths,
			pluginsDirectory = localPluginsDirectory,
			productConfig = localProductConfig,
			serializationConstructorMarker = null,
		)
	}

	public override fun serialize(encoder: Hh, value: ProductInfo) {
		val desc: GD = descriptor
		// Open, write through ProductInfo.write, then close on the same desc; these steps must
		// keep this order.
		val output: Hd = encoder.b(desc)
		ProductInfo.write(value, output, desc)
		output.a(desc)
	}

	// The string table is stored scrambled and unpacked once on first use.
	private val strings: Array<String> = decodeStrings()

	public override val descriptor: GD

	init {
		// Eleven a calls follow, each with a table string and true, one for each element index 0
		// to 10.
		val tmp = H7(strings[11], ProductInfoSerializer, 11).apply {
			a(strings[12], true)
			a(strings[13], true)
			a(strings[14], true)
			a(strings[6], true)
			a(strings[3], true)
			a(strings[7], true)
			a(strings[1], true)
			a(strings[2], true)
			a(strings[4], true)
			a(strings[10], true)
			a(strings[5], true)
		}
		descriptor = tmp
	}

	@Suppress("UNCHECKED_CAST")
	private fun decodeStrings(): Array<String> {
		// Fifteen slots are filled by two unpack calls. The second starts at the count the first
		// returned, so the two runs fill consecutive slots.
		val table = arrayOfNulls<String>(15)
		val count = unpack("", 7, 30, table, 0)
		unpack("", 9, 109, table, count)
		return table as Array<String>
	}

	// Each packed chunk is followed by a char giving the length of the next one.
	private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
		// Returns the next free slot. For example, a first chunk of firstLength chars, then a
		// length char of 3, then three more chars fill two slots and return start + 2.
		var count = start
		var offset = 0
		var length = firstLength
		while (true) {
			table[count++] = unmask(key, prepareChars(packed.substring(offset, offset + length)))
			offset += length
			if (offset >= packed.length) return count
			length = packed[offset].code
			offset++
		}
	}

	private fun prepareChars(text: String): CharArray {
		val chars = text.toCharArray()
		// Only single-char chunks get this extra XOR with 0x63 before unmask.
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x63).toChar()
		}
		return chars
	}

	private fun unmask(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			// The mask repeats every 7 chars and is combined with key. For example, with key 30
			// the char at index 9 uses mask 6 and is XORed with 30 xor 6 = 24.
			val mask = when (index % 7) {
				0 -> 104
				1 -> 93
				2 -> 6
				3 -> 33
				4 -> 116
				5 -> 120
				else -> 99
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
