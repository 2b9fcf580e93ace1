/*
 * Turns parsed nodes into lists of releases, strings and download artifacts, keeping only entries
 * whose OS field fits the running platform. Keys and log texts come from a table built once when
 * the file loads. readReleases and readArtifacts follow the same steps: return an empty list when
 * c is false, cast the child to fQ, filter each item through not, and log and report any entry
 * that fails isValid.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W9

/**
 * Built once, when the file loads. Each lookup below indexes into it, so every index must stay
 * below 23.
 */
private val strings: Array<String> = decodeStrings()

// Decodes the masked string table; it is packed in two blocks, each with its own key
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
  val decoded = arrayOfNulls<String>(23)
  var count = 0
  var encoded = ""
  var partLength = 5
  var key = 11
  var index = -1
  while (true) {
    index++
    decoded[count++] = unmask(key, toMaskedChars(encoded.substring(index, index + partLength)))
    index += partLength
    if (index < encoded.length) {
      partLength = encoded[index].code
      continue
    }
    if (key == 94) break
    encoded = ""
    partLength = 25
    key = 94
    index = -1
  }
  return decoded as Array<String>
}

private fun toMaskedChars(s: String): CharArray {
  val cs = s.toCharArray()
  if (cs.size < 2) cs[0] = (cs[0].code xor 0x48).toChar()
  return cs
}

private fun unmask(key: Int, cs: CharArray): String {
  // Each char is XORed with the key combined with a value that repeats every seven positions, so
  // positions j and j+7 get the same mask.
  for (j in cs.indices) cs[j] = (cs[j].code xor (key xor when (j % 7) {
    0 -> 0x0d
    1 -> 0x60
    2 -> 0x73
    3 -> 0x63
    4 -> 0x77
    5 -> 0x28
    else -> 0x48
  })).toChar()

  return String(cs).intern()
}

/**
 * True only when the os matches the table entry for whichever of Windows, Linux or Mac is
 * detected. If none of them is detected, any os passes.
 */
private fun not(os: String) = (!(SystemInfo.INSTANCE.isWindows() && os != strings[6] || (SystemInfo.INSTANCE.isLinux() && os != strings[0]) || SystemInfo.INSTANCE.isMac() && os != strings[10]))

private fun parseReleases(json: fR): List<ReleaseInfo2> {
	if (!json.c(strings[18])) return emptyList()

	val releases = mutableListOf<ReleaseInfo2>()

	(json.a(strings[12]) as? fQ ?: reportJson(strings[7])).forEach { item ->
		if (item !is fR) reportJson(strings[9])
		// A missing OS field becomes an empty string rather than null, so not always gets a value
		// to compare.
		val os = item.a(strings[17]).a(strings[15])?.t() ?: ""
		if (not(os)) {
			val release = ReleaseInfo2(item)
			if (!release.isValid()) {
				W9.i.d(strings[22] + release)
				reportJson(strings[21])
			}
			releases += release
		}
	}

	return releases
}

fun readReleases(json: fR): List<ReleaseInfo2> = parseReleases(json)

/**
 * Gives an empty list when the lookup returns null. mapNotNull drops any item whose own lookup
 * returns null.
 */
private fun parseStrings(json: fR): List<String> = json.a(strings[1])?.let { node ->
	(node as? fQ ?: reportJson(strings[5])).mapNotNull { item ->
		if (item !is fR) reportJson(strings[8])
		item.a(strings[4])?.t()
	}
} ?: emptyList()

fun readStrings(json: fR): List<String> = parseStrings(json)

fun readArtifacts(json: fR): List<DownloadArtifact> {
	val artifacts = mutableListOf<DownloadArtifact>()

	if (!json.c(strings[14])) return emptyList()

	(json.a(strings[16]) as? fQ ?: reportJson(strings[13])).forEach { item ->
		if (item !is fR) reportJson(strings[11])
		val os = item.a(strings[3])?.t() ?: ""
		if (not(os)) {
			val artifact = DownloadArtifact(item)
			if (!artifact.isValid()) {
				W9.i.d(strings[19] + artifact)
				reportJson(strings[20])
			}
			artifacts += artifact
		}
	}

	return artifacts
}
