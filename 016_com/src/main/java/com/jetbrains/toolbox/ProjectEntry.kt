/*
 * Wraps a RemoteProvider and builds a JSON descriptor of its programs, recording which program
 * matches the provider's default one. toDescriptor keys the object by the provider's version, tags
 * and appends each built program to an array, then stores the snapshot, the array and the matched
 * index. matchesDescriptor rebuilds the same version-based key and compares it with a field of the
 * given descriptor, so EntryCollection.findProjectEntry effectively matches on version.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProjectEntry(private val source: RemoteProvider) : BaseModel() {

  fun toDescriptor(l: InstallRegistry?): fR {
    val defaultProgram = source.defaultProgram()
    val snap = source.toSnapshot()
    val json = buildJsonObject().also {
      it.a(strings[9], buildKey(source))
    }
    val projects = toJsonArray()
    // Stays 0 if no program matches the default; if several match, the last one wins.
    var index = 0
    source.programs().forEach { proj ->
      val builder = proj.build()
      // The tag is built from projects.b() read before this program is appended, the same value
      // index takes on a match, so the two agree.
      builder.a(strings[1], strings[12] + projects.b())

      val p = builder.a(strings[14]).asObjectOrNew()
      // remember the position of the program matching the default one
      if (p.a(strings[3]).stringValue() == defaultProgram.a(strings[4]).stringValue()
          && p.a(strings[8]).stringValue() == defaultProgram.a(strings[2]).stringValue()) {
        index = projects.b()
      }

      projects.a(builder)
    }

    // The snapshot was taken before the programs were iterated.
    json.c(strings[10], snap)
    json.c(strings[13], projects)
    json.a(strings[5], strings[0] + index)
    
    return json
  }

  fun matchesDescriptor(r: fR): Boolean {
    val programKey = r.a(strings[1]).stringValue()
    return buildKey(source) == programKey
  }

  fun getProvider(): RemoteProvider = source

  fun noOp(): Unit = Unit

  private fun buildKey(u: RemoteProvider): String = strings[6] + u.version

  companion object {
    private val strings = decodeStrings(15)

    /**
     * Sorts by the string form of the version, so "10" sorts before "9".
     */
    val comparator: Comparator<ProjectEntry> = compareBy { it.source.version.toString() }

    private fun decodeStrings(size0: Int): Array<String?> {
      val result = arrayOfNulls<String>(size0)
      var next = 0
      // each block is a run of chunks, every chunk after the first is prefixed by its length
      for ((encoded, firstLength, key) in listOf(Triple("", 6, 55), Triple("", 10, 40))) {
        var start = 0
        var chunkLength = firstLength
        while (true) {
          result[next++] = decode(key, encoded.substring(start, start + chunkLength))
          start += chunkLength
          if (start >= encoded.length) {
            break
          }
          chunkLength = encoded[start].toInt()
          start++
        }
      }
      return result
    }

    private fun decode(key: Int, chunk: String): String {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // A one-character chunk gets an extra xor before the positional pass.
        chars[0] = (chars[0].toInt() xor 80).toChar()
      }
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 113
          1 -> 78
          2 -> 85
          3 -> 80
          4 -> 122
          5 -> 56
          else -> 80
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }

      return String(chars).intern()
    }
  }
}
