/*
 * Wraps a tree held in root and turns it into typed settings: each getter follows a fixed chain of
 * lookups keyed by entries of the strings table and falls back to a default when the chain yields
 * nothing. Setters write values back through saveValue or saveFlag, which funnel into putNode, or
 * call g on a node reached the same way. Several method pairs share key chains, so a value written
 * by one is read by the other, for example setProfileValue and getTimestamps. The strings table is
 * built once when the companion loads, and every key index refers to it. toString, equals and
 * hashCode all delegate to root.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.f4
import com.a.a.c.j.fR
import com.a.a.c.j.fU
import com.a.a.c.j.kP
import org.tinylog.a.W7
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import kotlin.text.Charsets

@Suppress("HardCodedStringLiteral")
class Task() {

  /**
   * Starts as newObject() for the no-argument constructor; the secondary constructor replaces it
   * right after.
   */
  var root: fR = newObject()

  constructor(root: fR) : this() {
    this.root = root
  }

  override fun toString(): String {
    return root.toString()
  }

  fun getStats(): TaskStats {
    // asInt(10_000) supplies the crash count when the chain ends without a value; the log line
    // joins both results with table strings between them.
    val crashes = root.a(strings[58]).asObjectOrEmpty()
        .a(strings[25]).asObjectOrEmpty()
        .a(strings[41]).asObjectOrEmpty()
        .a(strings[39]).asInt(10_000)
    // Reads under the same first key, strings[58], as the crash count above.
    val enabled = isAnalyticsEnabled()
    W7.i.b("${strings[100]}$crashes${strings[31]}$enabled")
    return TaskStats(enabled, crashes)
  }

  fun getToken(): String {
    // A null from a and a null from o() both end in the empty string, so callers cannot tell a
    // missing entry from an empty one; getServerUrl, getUserName and getChannel follow the same
    // pattern.
    val node = root.a(strings[29]).asObjectOrEmpty().a(strings[19])
    if (node != null) {
      val str = node.o()
      if (str != null) {
        return str
      }
    }
    return ""
  }

  fun isEnabled(): Boolean {
    // A missing node or a null from p() gives false.
    return root.a(strings[2]).asObjectOrEmpty().a(strings[98])?.p() ?: false
  }

  fun getServerUrl(): String {
    // Shares the strings[52] branch with getUserName and getPort.
    val node = root.a(strings[52]).asObjectOrEmpty().a(strings[86]).asObjectOrEmpty().a(strings[95])
    if (node != null) {
      val str = node.o()
      if (str != null) {
        return str
      }
    }
    return ""
  }

  fun getUserName(): String {
    val node = root.a(strings[52]).asObjectOrEmpty().a(strings[55])
    if (node != null) {
      val str = node.o()
      if (str != null) {
        return str
      }
    }
    return ""
  }

  fun getPort(): Int {
    val portNode = root.a(strings[52]).asObjectOrEmpty().a(strings[22])
    // When k() is true the node is read with u(); otherwise o() is parsed as text, so a
    // non-numeric string ends at 0, just as a missing node does.
    return portNode?.let { node ->
      val port = if (node.k()) {
        node.u()
      } else {
        node.o()?.toIntOrNull()
      }
      port
    } ?: 0
  }

  fun isAutoUpdate(): Boolean {
    return root.a(strings[67]).asBoolean(true)
  }

  fun getChannel(): String {
    val node = root.a(strings[73]).asObjectOrEmpty().a(strings[43])
    if (node != null) {
      val str = node.o()
      if (str != null) {
        return str
      }
    }
    return ""
  }

  fun isUpdatesEnabled(): Boolean {
    val node = root.a(strings[35]).asObjectOrEmpty().a(strings[66])
    // With no node, the result depends on the platform and is true only where PlatformInfo2
    // reports Linux.
    return node?.asBoolean() ?: PlatformInfo2.INSTANCE.isLinux
  }

  fun isFirstRun(): Boolean {
    return root.a(strings[77]).asObjectOrEmpty().a(strings[92]).asBoolean(false)
  }

  fun getInstallDir(): String {
    // A null or empty value falls back to the logs path from ToolboxPaths, the same path that
    // resetInstallDir compares against.
    return root.a(strings[15])?.asString()?.takeIf {
      it.isNotEmpty()
    }?.let {
      if (it.startsWith("")) {
        "${ToolboxPaths.instance.getHomeDir().absolutePath}${it.substring(1)}"
      } else {
        it
      }
    } ?: ToolboxPaths.instance.getLogsPath()
  }

  fun getBuildNumber(): String {
    // getBuildNumber and getLabel share the strings[51] then strings[69] chain and differ only in
    // the last key.
    return root.a(strings[51])
        .asObjectOrEmpty()
        .a(strings[69])
        .asObjectOrEmpty()
        .a(strings[47])
        .asString()
  }

  fun getLabel(): String {
    return root.a(strings[51])
        .asObjectOrEmpty()
        .a(strings[69])
        .asObjectOrEmpty()
        .a(strings[23])
        .asString()
  }

  /**
   * With an empty str, every name from e() is kept; otherwise a name stays only if its child
   * answers true to d(str). The Set drops duplicates.
   */
  fun getChildNames(str: String): Set<String> {
    val proxy = root.a(strings[10]).asObjectOrEmpty()
    val childNames = proxy.e().asSequence()
    return if (str != "") {
      childNames.filter { name -> proxy.a(name).asObjectOrEmpty().d(str) }.toSet()
    } else {
      childNames.toSet()
    }
  }

  fun getTimestamps(): Map<String, Instant> {
    // Names are chosen under strings[10] but timestamps are read under strings[3]. Any parse
    // failure, including a null from o(), still gives the name an entry.
    val names = getChildNames(strings[30])
    val map = mutableMapOf<String, Instant>()
    names.forEach { key ->
      val timestamp = try {
        Instant.from(FileUtils2.getDateFormatter().parse(root
            .a(strings[3])
            .asObjectOrEmpty()
            .a(key)
            .asObjectOrEmpty()
            .a(strings[27])
            .o()
        ))
      } catch (e: Throwable) {
        // Instant.MIN sorts before any real time, so failed entries come first when ordered.
        Instant.MIN
      }
      map[key] = timestamp
    }
    return map
  }

  fun getProfiles(): fR {
    return root.a(strings[10]).asObjectOrEmpty()
  }

  fun getProfile(profileName: String): fR {
    return root.a(strings[10])
        .asObjectOrEmpty()
        .a(profileName)
        .asObjectOrEmpty()
        .a(strings[64])
        .asObjectOrEmpty()
  }

  /**
   * Treats two arrays as one list, hidden entries first and items after them. With 3 hidden
   * entries and a match at items index 1, the result is 4. With no match it returns 3 plus the
   * items count, one past the end.
   */
  fun findIndex(section: String, searchItem: String): Int {
    val hiddenEntries = root.a(strings[81])
        .asObjectOrEmpty()
        .a(strings[57])
        .asArrayOrEmpty()
    for (i in 0 until hiddenEntries.b()) {
      val item = hiddenEntries
          .a(i)
          .asObjectOrEmpty()
      if (item.a(strings[45]).asString() == section && item.a(strings[99]).asString() == searchItem) {
        return i
      }
    }

    val items = root
        .a(strings[49])
        .asObjectOrEmpty()
        .a(strings[26])
        .asArrayOrEmpty()
    for (i in 0 until items.b()) {
      val item = items
          .a(i)
          .asObjectOrEmpty()
      // Items are matched on strings[36] and strings[16], not on the keys used for hidden entries.
      if (item.a(strings[36]).asString() == section && item.a(strings[16]).asString() == searchItem) {
        return i + hiddenEntries.b()
      }
    }

    return hiddenEntries.b() + items.b()
  }

  fun isHashAllowed(hash: String): Boolean {
    // The algorithm name comes from the table; the digest text from bytesToString is compared with
    // o() of each entry under strings[14].
    val digest = MessageDigest.getInstance(strings[18])
    digest.update(hash.toByteArray(Charsets.UTF_8))
    val bytesToString = FileUtils2.bytesToString(digest.digest())
    return root.a(strings[14]).asArrayOrEmpty().any { it.o() == bytesToString }
  }

  fun getRetryCount(): Int {
    return root.a(strings[74]).asInt(2)
  }

  fun isAnalyticsEnabled(): Boolean {
    return root.a(strings[58])
        .asObjectOrEmpty()
        .a(strings[61])
        .asBoolean(true)
  }

  fun isAutoStartEnabled(): Boolean {
    return root.a(strings[24])
        .asObjectOrEmpty()
        .a(strings[17])
        .asBoolean(false)
  }

  fun removeEntry(location: String) {
    saveValue(location)
  }

  fun clearToken() {
    // Acts on strings[29], the same key that getToken reads.
    root.g(strings[29])
  }

  fun setTelemetryEnabled(b: Boolean) {
    // The two table strings form a path: the first names an object, which putNode creates if it is
    // absent, and the second names the key that receives the flag.
    saveFlag(b, strings[0], strings[8])
  }

  fun setAnalyticsEnabled(b: Boolean) {
    saveFlag(b, strings[101], strings[98])
  }

  fun setDiagnosticsEnabled(b: Boolean) {
    saveFlag(b, strings[1], strings[71])
  }

  fun removeFile(deletableFile: File) {
    saveValue(deletableFile.absolutePath)
  }

  fun addEntry(locator: String) {
    saveValue(locator)
  }

  fun resetInstallDir(fallbackPath: String) {
    // The logs path is already what getInstallDir returns when nothing is set, so that case calls
    // g on strings[6] instead of storing a value.
    if (fallbackPath != ToolboxPaths.instance.getLogsPath()) {
      saveValue(fallbackPath)
    } else {
      root.g(strings[6])
    }
  }

  fun setProfileValue(container: String, key: String, isCreateTimeline: Boolean) {
    // A true flag on key strings[27] stores the current time, using the formatter that
    // getTimestamps parses with, so the two round-trip. A false flag calls g on the key under
    // container in strings[10].
    if (isCreateTimeline) {
      if (key == strings[27]) {
        saveValue(FileUtils2.getDateFormatter().format(Instant.now()))
      } else {
        saveFlag(isCreateTimeline)
      }
    } else {
      root.a(strings[10]).asObjectOrEmpty().a(container).asObjectOrEmpty().g(key)
    }
  }

  fun setRemoteFlag(enabled: Boolean, remote: String) {
    if (enabled) {
      saveValue(remote)
    } else {
      root.a(strings[78]).asObjectOrEmpty().g(strings[11])
    }
  }

  fun addListItem(item: String, key: String, childKey: String) {
    putNode(newObject { a(key, f4.f(childKey)) })
  }

  fun removeProfile(key: String) {
    root.a(strings[10]).asObjectOrEmpty().a(key).asObjectOrEmpty().g(strings[94])
  }

  fun removeItem(key: String) {
    root.a(strings[49]).asObjectOrEmpty().g(key)
  }

  fun getItemsNode() = root.a(strings[49])

  fun addListItem(section: String, key: String, addFirst: Boolean = false, itemKey: String = strings[48]) {
    val items = root.a(strings[49]).asObject()
    if (addFirst || items.b() > 0) {
      // The entry uses the strings[36] and strings[16] field keys that findIndex,
      // removeMatchingItems and insertItem compare against.
      val entry = newObject {
        a(strings[36], f4.f(section))
        a(strings[16], f4.f(key))
      }
      if (!items.d(itemKey)) {
        items.a(itemKey, arrayOf<fN>().toArrayNode())
      } else {
        items.a(itemKey).asArrayOrEmpty().a(entry)
      }
    }
    // items is written back under strings[49] whether or not an entry was built.
    root.a(strings[49], items)
  }

  fun removeMatchingItems(section: String, key: String, itemKey: String) {
    root
        .a(strings[49])
        .asObjectOrEmpty()
        .a(itemKey)
        .asArrayOrEmpty()
        .removeAll { entry ->
          entry.asObjectOrEmpty().a(strings[36]).asString() == section &&
              entry.asObjectOrEmpty().a(strings[16]).asString() == key
        }
  }

  fun insertItem(section: String, key: String, index: Int, itemKey: String = strings[48]) {
    val nodes = root
        .a(strings[49])
        .asObjectOrEmpty()
        .a(itemKey)
        .asArrayOrEmpty()

    // An index equal to b() is accepted and appends at the end: with 2 entries, index 2 inserts
    // last, while index 5 goes to addListItem with addFirst false.
    if (nodes.b() >= index) {
      nodes.a(index, newObject {
        a(strings[36], f4.f(section))
        a(strings[16], f4.f(key))
      })
    } else {
      addListItem(section, key, false, itemKey)
    }
  }

  /**
   * Rebuilds the strings[10] object, dropping entries whose value has b() == 0 and entries with an
   * empty key, then stores a new fR built from the rest with kP.d.
   */
  fun filterProfiles() {
    root
        .a(strings[10])
        .asObjectOrEmpty()
        .w()
        .asSequence()
        .filterNot { it.value.asObjectOrEmpty().b() == 0 }
        .filter { it.key.isNotEmpty() }
        .map { Pair<String, fN>(it.key, it.value) }
        .toMap()
        .let { entries ->
          root.a(strings[10], fR(kP.d, entries.toMutableMap()))
        }
  }

  /**
   * Keeps every key but replaces each value with its asObjectOrEmpty result, then stores a new fR
   * the same way filterProfiles does.
   */
  fun normalizeProfiles() {
    root
        .a(strings[10])
        .asObjectOrEmpty()
        .w()
        .asSequence()
        .map { Pair<String, fN>(it.key, it.value.asObjectOrEmpty()) }
        .toMap()
        .let { entries ->
          root.a(strings[10], fR(kP.d, entries.toMutableMap()))
        }
  }

  fun storeHash(token: String) {
    // Uses the algorithm from strings[72], while isHashAllowed reads its algorithm from
    // strings[18] and checks strings[14].
    val digest = MessageDigest.getInstance(strings[72])
    digest.update(token.toByteArray(Charsets.UTF_8))
    val bytesToString = FileUtils2.bytesToString(digest.digest())
    // When strings[46] exists, g is called on that array with the digest text; otherwise a new
    // empty text array is set there.
    if (root.d(strings[46])) {
      root.a(strings[46]).asArrayOrEmpty().g(bytesToString)
    } else {
      root.a(strings[46], arrayOf<String>().toTextArrayNode())
    }
  }

  /**
   * Works like getInstallDir on a different chain, but a null or empty value gives null instead of
   * a fallback.
   */
  fun getExecutablePath(): String? {
    return root.a(strings[75])
        .asObjectOrEmpty()
        .a(strings[47])
        .asString()
        .takeIf { it.isNotEmpty() }
        ?.let {
          if (it.startsWith("")) {
            "${ToolboxPaths.instance.getHomeDir().absolutePath}${it.substring(1)}"
          } else {
            it
          }
        }
  }

  fun isDevMode(): Boolean {
    return root.a(strings[76])
        .asObjectOrEmpty()
        .a(strings[13])
        .asBoolean()
  }

  /**
   * saveValue and saveFlag only wrap the value, through f4.f or fU.b, and pass the path on to
   * putNode.
   */
  private fun saveValue(value: String, vararg idPath: String) {
    putNode(f4.f(value), *idPath)
  }

  private fun saveFlag(b: Boolean, vararg idPath: String) {
    putNode(fU.b(b), *idPath)
  }

  // Stores the value under the last path element, creating the intermediate objects as needed.
  private fun putNode(value: fN, vararg idPath: String) {
    val key: String = idPath.last()
    // For the path ("x", "y", "z"), x and then x.y are made sure to exist and the value lands
    // under z.
    val segments = idPath.take(idPath.size - 1)
    var proxy = root
    segments.forEach { segment ->
      if (!proxy.d(segment)) {
        proxy.a(segment, newObject())
      }
      proxy = proxy.a(segment).asObject()
    }
    proxy.a(key, value)
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    // The javaClass comparison means a subclass instance never equals a plain Task.
    if (javaClass != other?.javaClass) return false

    other as Task

    if (root != other.root) return false

    return true
  }

  override fun hashCode(): Int {
    return root.hashCode()
  }

  companion object {
    /**
     * Decoded once when the class loads; every key in this class is an index into it, so changing
     * the order changes every lookup.
     */
    private val strings: Array<String> = decodeStrings()

    // Builds the string table from two encoded runs of length-prefixed chunks.
    private fun decodeStrings(): Array<String> {
      // 102 slots; the cast at the end relies on the loop filling all of them.
      val decoded = arrayOfNulls<String>(102)
      var count = 0
      var data = ""
      var length = "".length
      var chunkLength = '\u0006'.toInt()
      var pos = -1
      var key = 91
      var secondPart = false
      while (true) {
        pos++
        decoded[count++] = decode(key, unmask(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          // After the first chunk, each chunk's length is the character that follows the previous
          // chunk.
          chunkLength = data[pos].toInt()
          continue
        }
        // When the first run ends, the second run restarts the position and uses its own key; the
        // end of the second run ends the loop.
        if (secondPart) {
          break
        }
        data = ""
        length = "".length
        chunkLength = '!'.toInt()
        pos = -1
        key = 14
        secondPart = true
      }
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    private fun unmask(s: String): CharArray {
      val chars = s.toCharArray()
      // Only one-character chunks get an extra XOR here; longer chunks pass through unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].toInt() xor 0x70).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        // The mask repeats every 7 characters and is combined with the run key; intern makes equal
        // results share one instance.
        val mask = when (i % 7) {
          0 -> 116
          1 -> 57
          2 -> 119
          3 -> 84
          4 -> 105
          5 -> 62
          else -> 112
        }
        chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
