/*
 * Reads application settings from a wrapped JSON object through computed properties that go back
 * to the object on every access and cache nothing. The keys come from the companion's strings
 * table, which is built once when the companion is initialised: two unpack calls fill it, and each
 * entry passes through decodeChars and then decodeString. pathTemplates hands its replacement map
 * on to every PatchInfo it creates. withReplacements returns a new Manifest over the same JSON and
 * leaves this one unchanged.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

/**
 * Typed view over a manifest JSON object, together with the placeholder replacements
 * that are handed down to its path templates.
 */
class Manifest(
  private val json: fR,
  val replacements: Map<String, String> = emptyMap()
) {
  val name: String
    get() = stringOrDefault(json.a(strings[8]), "")

  val isEnabled: Boolean
    get() = asBoolean(json.a(strings[15]), true)

  val isHidden: Boolean
    get() = asBoolean(asObjectOrEmpty(json.a(strings[6])).a(strings[10]))

  val launcherName: String
    get() = stringOrDefault(asObjectOrEmpty(json.a(strings[2])).a(strings[5]), "")

  val isShowInMenu: Boolean
    get() = asBoolean(json.a(strings[7]), true)

  val pathTemplates: List<PatchInfo>
    get() = asArrayOrEmpty(json.a(strings[9])).map {
      PatchInfo(
        json = objectOrEmpty(it),
        replacements = replacements
      )
    }

  val installPlan: PackageSpec?
    get() {
      val install = asObjectOrEmpty(json.a(strings[4]))
      // Returns null, not a PackageSpec with empty lists, when the nested object is null or empty,
      // so callers can tell a missing plan from an empty one.
      if (install.isNullOrEmpty()) return null
      // Each array element is read as an object and one string is taken from it. Empty strings are
      // dropped, so toCopy can be shorter than the array.
      val toCopy = asArrayOrEmpty(install.a(strings[1]))
        .map { asString(asObjectOrEmpty(it).a(strings[11])) }
        .filter { it.isNotEmpty() }
      val toCreate = asArrayOrEmpty(install.a(strings[0]))
        .map { asString(asObjectOrEmpty(it).a(strings[13])) }
        .filter { it.isNotEmpty() }
      return PackageSpec(
        directoriesToCopy = toCopy,
        directoriesToCreate = toCreate,
        additionalVmoptionsContent = asString(install.a(strings[16])),
        vmoptionsEnvironmentVariable = asString(install.a(strings[12]))
      )
    }

  fun withReplacements(replacement: Pair<String, String>): Manifest {
    // plus builds a new map: a key that is already present takes the new value, and this
    // instance's map is not changed.
    return Manifest(json, replacements.plus(replacement))
  }

  companion object {
    private val strings: Array<String>

    init {
      val decoded = arrayOfNulls<String>(18)
      val next = unpack("", 25, 121, decoded, 0)
      unpack("", 28, 49, decoded, next)
      @Suppress("UNCHECKED_CAST")
      val filled = decoded as Array<String>
      strings = filled
    }

    /**
     * Decodes the length-prefixed entries of [blob] with [key] into [target], starting at [start].
     * Returns the next free index of [target].
     */
    private fun unpack(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var position = 0
      while (true) {
        // Entries are length-prefixed. If the first entry is 3 chars and the char after it has
        // code 2, the next entry is the 2 chars that follow.
        target[index++] = decodeString(key, decodeChars(blob.substring(position, position + length)))
        position += length
        if (position >= blob.length) return index
        length = blob[position].code
        position++
      }
    }

    private fun decodeChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Only single-character entries get this extra XOR, and it is applied before the
        // per-position masks.
        chars[0] = (chars[0].code xor 0x1a).toChar()
      }
      return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The seven masks repeat, so index 8 uses the mask for 8 % 7 = 1. Each mask is XORed with
        // key before it is applied.
        val mask = when (i % 7) {
          0 -> 41
          1 -> 48
          2 -> 50
          3 -> 87
          4 -> 17
          5 -> 38
          else -> 26
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
