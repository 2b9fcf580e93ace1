/*
 * Writes and reads a Project as four elements: 0 and 3 are read as strings, 1 as a ProjectInfo and
 * 2 as a list of ToolEntry. serialize gets an output for the descriptor, lets Project.writeSelf
 * fill it, then passes the descriptor back to it. deserialize either reads all four in order or
 * loops over element indices, marking each one seen as a bit, then hands the values and the mask
 * to Project's hidden constructor. The strings property is declared before descriptor so the table
 * exists when the element names are taken from it.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gi
import c.b.c.Gl
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.GU
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv
import kotlin.az
import kotlin.n9
import kotlin.oq

@n9(a = "This synthesized declaration should not be used directly", b = oq(a = "", b = []), c = az.HIDDEN)
object RecentProjectSerializer : GT<Project> {
	private val strings: Array<String> = decodeStrings()
	/**
	 * The four entries are added in the order of the indices 0 to 3 that deserialize uses, and the
	 * count 4 passed to He matches them.
	 */
	override val descriptor: FL = let {
		val serialDescriptor = He(strings[3], RecentProjectSerializer, 4)
		serialDescriptor.a(strings[2], false)
		serialDescriptor.a(strings[0], false)
		serialDescriptor.a(strings[6], false)
		serialDescriptor.a(strings[7], false)
		serialDescriptor
	}

	override fun a(): Array<Ft<*>> {
		// Entries follow element order, so index 1 and index 2 line up with ProjectInfoSerializer
		// and the ToolEntry list read in deserialize.
		return arrayOf(Hv.b as Ft<*>, ProjectInfoSerializer as Ft<*>, Gt(ToolEntrySerializer) as Ft<*>, Hv.b as Ft<*>)
	}

	override fun b(): Array<Ft<*>> {
		return GU.a(this)
	}

	override fun serialize(encoder: Gp, value: Project) {
		val serialDesc: FL = descriptor
		val output: Gl = encoder.b(serialDesc)
		Project.writeSelf(value, output, serialDesc)
		output.a(serialDesc)
	}

	override fun deserialize(decoder: Gn): Project {
		val serialDesc: FL = descriptor
		val input: Gi = decoder.e(serialDesc)
		// Each bit marks an element that was decoded
		var seen = 0
		var local1: String? = null
		var local2: ProjectInfo? = null
		var local3: List<ToolEntry>? = null
		var local4: String? = null
		var i: Int
		// On this path all four elements are read once in index order and seen becomes
		// Int.MAX_VALUE, so every bit the constructor may test is set.
		if (input.b()) {
			local1 = input.i(serialDesc, 0)
			local2 = input.a(serialDesc, 1, ProjectInfoSerializer) as ProjectInfo
			local3 = input.a(serialDesc, 2, Gt(ToolEntrySerializer)) as List<ToolEntry>
			local4 = input.i(serialDesc, 3)
			seen = Int.MAX_VALUE
		} else {
			loop@ do {
				// -1 ends the loop and any index outside 0 to 3 throws bn(i); element n sets bit 1
				// shl n, so reading only 0 and 2 leaves seen at 5.
				i = input.b(serialDesc)
				when (i) {
					-1 -> {
						break@loop
					}
					0 -> {
						local1 = input.i(serialDesc, 0)
						seen = seen or 1
					}
					1 -> {
						// If this index comes up again, the value read so far is passed back in;
						// on its first occurrence that value is null.
						local2 = input.a(serialDesc, 1, ProjectInfoSerializer, local2) as ProjectInfo
						seen = seen or 2
					}
					2 -> {
						local3 = input.a(serialDesc, 2, Gt(ToolEntrySerializer), local3) as List<ToolEntry>
						seen = seen or 4
					}
					3 -> {
						local4 = input.i(serialDesc, 3)
						seen = seen or 8
					}
					else -> throw bn(i)
				}
			} while (true)
		}
		// Runs on both paths, before the Project is built from the collected values.
		input.a(serialDesc)
		return Project(seen, local1, local2, local3, local4, null)
	}

	// Decodes the string table: two segments of chunks, each chunk's length stored after the previous one
	@Suppress("UNCHECKED_CAST")
	private fun decodeStrings(): Array<String> {
		val result = arrayOfNulls<String>(8)
		var index = 0
		var data = ""
		var length = data.length
		var chunkLength = 7
		var position = -1
		var key = 107
		var lastSegment = false
		while (true) {
			position++
			val chunk = data.substring(position, position + chunkLength)
			result[index++] = decode(key, prepare(chunk))
			position += chunkLength
			if (position < length) {
				chunkLength = data[position].code
			} else if (lastSegment) {
				break
			} else {
				data = ""
				length = data.length
				chunkLength = 10
				position = -1
				key = 102
				lastSegment = true
			}
		}
		return result as Array<String>
	}

	private fun prepare(chunk: String): CharArray {
		val chars = chunk.toCharArray()
		if (chars.size < 2) {
			chars[0] = (chars[0].code xor 0x4b).toChar()
		}
		return chars
	}

	private fun decode(key: Int, chars: CharArray): String {
		for (index in chars.indices) {
			val mask = when (index % 7) {
				0 -> 35
				1 -> 5
				2 -> 78
				3 -> 40
				4 -> 101
				5 -> 72
				else -> 75
			}
			chars[index] = (chars[index].code xor (key xor mask)).toChar()
		}
		return String(chars).intern()
	}
}
