/*
 * Filters a JSON list of entries down to those whose version ranges admit a version built from the
 * string table, keyed by name, and answers host and formatting questions against them.
 * parseEntries calls hasNewerVersion for each entry and wraps the surviving sub-objects in
 * SourceHolder. matchesHost then reads lists from a holder's source object to test a host. Every
 * key comes from the shared string table, which the companion fills once before any of these
 * methods runs.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import java.time.Duration

class ProxyConfigParser {
	companion object {
		private val strings: Array<String> = decodeStrings()

		fun parseEntries(bytes: ByteArray): Map<String, SourceHolder> {
			val index12 = FileCopier.readTreeFromBytes(bytes, strings[13])
			val list66 =
				JsonHelper.asArray(index12.a(strings[5]))
			val map =
				LinkedHashMap<String, SourceHolder>()
			val iterator31 = list66.iterator()
			while (iterator31.hasNext()) {
				val node2 = iterator31.next()
				val jsonNode51 = JsonHelper.asObject(node2)
				if (hasNewerVersion(JsonHelper.asArray(jsonNode51.a(strings[42])))) {
					map.put(
						JsonHelper.getStringOr(jsonNode51.a(strings[17])),
						SourceHolder(JsonHelper.asObject(jsonNode51.a(strings[0])))
					)
				}
			}
			return map
		}

		// True when some entry's version range contains the current version.
		fun hasNewerVersion(list15: fQ): Boolean {
			// The comparison version is rebuilt from the same table entry on every call.
			val mpVersion =
				Version(strings[37])
			val iterator5 = list15.iterator()
			while (iterator5.hasNext()) {
				val node15 = iterator5.next()
				val version =
					Version(JsonHelper.getStringOr(JsonHelper.asObject(node15).a(strings[11])))
				if (mpVersion >= version) {
					val obj =
						JsonHelper.asObject(node15)
					// When d reports false for the upper-bound key, the entry matches at once
					// without reading an upper bound.
					if (!obj.d(strings[12])) {
						return true
					}
					val version2 =
						Version(JsonHelper.getStringOr(JsonHelper.asObject(node15).a(strings[43])))
					if (version2 >= mpVersion) {
						return true
					}
				}
			}
			return false
		}

		fun matchesHost(provider: SourceHolder, host: String): Boolean {
			// The two fixed hosts in strings[31] and strings[1] match any provider without reading
			// its list.
			if (!(host == strings[31] || host == strings[1])) {
				val list73 =
					JsonHelper.asArray(provider.source.a(strings[26]))
				// A provider with an empty host list accepts every host.
				if (JsonHelper.isEmpty(list73)) {
					return true
				} else {
					val iterator102 = list73.iterator()
					while (iterator102.hasNext()) {
						val node22 = iterator102.next()
						val item = JsonHelper.getStringOr(node22)
						if (host == item) {
							return true
						} else if (item == strings[2]) {
							return host == strings[30] || host == strings[14]
						} else if (item == strings[36]) {
							return host == strings[19] || host == strings[33]
						} else if (item.startsWith(strings[6])) {
							val iterator95 =
								item.substring(6, item.length - 1).split("|").iterator()

							while (iterator95.hasNext()) {
								val node23 = iterator95.next()
								if (host == node23) {
									return true
								}
							}
						} else if (!item.contains(strings[27])) {
							// Named lists are looked up by the rest of the item: drop(5) for one
							// prefix, the inner part for the other.
							val list74 =
								if (item.startsWith(
										strings[15]
									)) JsonHelper.asArray(
										JsonHelper.asObject(provider.source.a(strings[39])).a(item.drop(5))
									) else if (item.startsWith(strings[41])) JsonHelper.asArray(
										JsonHelper.asObject(provider.source.a(strings[35])).a(
											item.substring(
												6,
												item.length - 1
											)
										)
									) else JsonHelper.createArray()
							val iterator37 = list74.iterator()
							while (true) {
								if (!iterator37.hasNext()) {
									break
								}
								val node24 = iterator37.next()
								if (host == JsonHelper.getStringOr(node24)) {
									return true
								}

								// Entries holding the strings[20] marker are compiled into a Regex
								// with the marker replaced by strings[22]. A new Regex is built
								// for each such entry on every call.
								if (JsonHelper.getStringOr(node24).contains(strings[20])) {
									val pattern =
										Regex(
											JsonHelper.getStringOr(node24).replace(
												strings[20],
												strings[22]
											)
										)
									if (pattern.a(host)) {
										return true
									}
								}
							}
						} else if (Regex(item.replace(strings[20], strings[25])).a(host)) {
							return true
						}
					}

					return false
				}
			} else {
				return true
			}
		}

		fun formatDuration(duration: Duration): String {
			// Buckets use truncated units and the first match wins. 90 minutes gives toMinutes 90
			// and toHours 1, so it lands in strings[10]; exactly 24 hours gives toDays 1 and
			// strings[24].
			return (if ((duration.toMinutes()) == 0.toLong()) strings[40] else if ((duration.toMinutes()) < 10.toLong()) strings[34] else if ((duration.toHours()) < 6.toLong()) strings[10] else if ((duration.toDays()) == 0.toLong()) strings[23] else if ((duration.toDays()) < 7.toLong()) strings[24] else strings[8])
		}

		fun formatDouble(f: Double): String {
			// String.format uses the default locale, so the decimal separator follows it.
			return (strings[16]).format(f)
		}

		// Unpacks the string table: length-prefixed chunks in two blocks, each block with its own key.
		private fun decodeStrings(): Array<String> {
			// The size must equal the chunk count of both blocks, since the cast assumes every
			// slot is filled.
			val decoded = arrayOfNulls<String>(44)
			var count = 0
			var data = ""
			var length = data.length
			var chunk = 5
			var pos = -1
			var key = 84
			var lastBlock = false
			while (true) {
				pos++
				decoded[count++] = decodeChars(key, prepareChars(data.substring(pos, pos + chunk)))
				pos += chunk
				if (pos < length) {
					// The character after each chunk holds the next chunk's length.
					chunk = data[pos].toInt()
					continue
				}
				if (lastBlock) {
					break
				}
				// The second block restarts with its own first chunk length and key.
				data = ""
				length = data.length
				chunk = 6
				pos = -1
				key = 103
				lastBlock = true
			}
			@Suppress("UNCHECKED_CAST")
			return decoded as Array<String>
		}

		private fun prepareChars(text: String): CharArray {
			val chars = text.toCharArray()
			// One-character chunks get an extra XOR before the shared step.
			if (chars.size < 2) {
				chars[0] = (chars[0].toInt() xor 0x4e).toChar()
			}
			return chars
		}

		private fun decodeChars(key: Int, chars: CharArray): String {
			for (index in chars.indices) {
				val mask = when (index % 7) {
					0 -> 114
					1 -> 96
					2 -> 55
					3 -> 126
					4 -> 47
					5 -> 51
					else -> 78
				}
				// Each char is XORed with the key combined with a mask that cycles every seven
				// positions.
				chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
			}
			// intern makes equal decoded strings share one instance.
			return String(chars).intern()
		}
	}
}
