/*
 * Reads and writes Preferences through a two-element descriptor whose indices 0 and 1 match
 * enabled and name. serialize opens with encoder.b, lets Preferences.write fill the result, and
 * closes with gl.a. deserialize opens with decoder.e and either reads both fields in order or
 * loops over returned indices until -1. It then closes with gi.a before building the result.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.a.FH
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GN
import c.b.d.GT
import c.b.d.GU
import c.b.d.He
import c.b.d.Hv

object PreferencesSerializer: GT<Preferences> {
	override fun b(): Array<Ft<*>> = GU.a(this)
	private val strings: Array<String> = decodeStrings(0x6a, intArrayOf(81, 42, 53, 13, 114, 59, 106), Triple("", 8, 118), Triple("", 26, 74))
	override val descriptor: FL = He(strings[4], this, 2).apply {
		a(strings[5], true)
		a(strings[0], true)
	}

	/**
	 * Entries follow element order, one for index 0 and one for index 1.
	 */
	override fun a(): Array<Ft<*>> = arrayOf(GN.b, FH.a(Hv.b))

	override fun serialize(encoder: Gp, value: Preferences) {
		val gl = encoder.b(descriptor)
		Preferences.write(value, gl, descriptor)
		gl.a(descriptor)
	}

	override fun deserialize(decoder: Gn): Preferences {
		var f1 = false
		var s: String? = null
		val gi = decoder.e(descriptor)
		// When gi.b() is true, both elements are read in index order. Otherwise fields may arrive
		// in any order or not at all, and absent ones keep false and null.
		if (gi.b()) {
			f1 = gi.a(descriptor, 0)
			s = gi.b(descriptor, 1, Hv.b)
		} else
			loop@ while (true) {
				val i = gi.b(descriptor)
				when (i) {
					-1 -> break@loop
					0 -> {
					f1 = gi.a(descriptor, 0)
					}
					1 -> {
					// The current s is passed in, so a repeated index 1 receives the value read
					// before.
					s = gi.b(descriptor, 1, Hv.b, s)
					}
					else -> throw bn(i)
				}
			}
		gi.a(descriptor)
		return Preferences(f1, s)
	}

}

// Decodes the string table: each blob holds segments, every segment after the first prefixed by its length.
private fun decodeStrings(mask: Int, table: IntArray, vararg blobs: Triple<String, Int, Int>): Array<String> {
	val out = ArrayList<String>()
	for ((blob, firstLength, key) in blobs) {
		var length = firstLength
		var pos = 0
		while (true) {
			val chars = blob.substring(pos, pos + length).toCharArray()
			if (chars.size < 2) chars[0] = (chars[0].code xor mask).toChar()
			for (i in chars.indices) chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
			out += String(chars).intern()
			pos += length
			if (pos >= blob.length) break
			length = blob[pos].code
			pos++
		}
	}
	return out.toTypedArray()
}
