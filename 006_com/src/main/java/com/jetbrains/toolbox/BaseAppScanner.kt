package com.jetbrains.toolbox

import kotlinx.serialization.json.JsonObject
import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.ProductDescriptor
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale

/**
 * Base class for application scanners.
 * Subclasses implement [afterScan] with their own discovery logic,
 * and the base handles common feed metadata registration.
 */
abstract class BaseAppScanner(
  private val factory: ItemFactory
) {
  // JSON payloads from the remote feed, keyed by product code (possibly with suffix)
  private val jsonByKey = mutableMapOf<String, JsonObject>()
  // Keywords extracted from feed names, used for matching against discovered app names
  private val keywords = mutableListOf<String>()
  // Accumulated installed items from all scanning sources
  private val items = mutableListOf<InstalledItem>()

  /**
   * Collects the feed entries by product code and extracts keywords
   * used for matching against discovered installations, then calls [afterScan].
   */
  fun collectFromFeed(remoteFeed: List<FeedItem2>): List<InstalledItem> {
    items.clear()
    for (feed in remoteFeed) {
      try {
        val feedItem = feed.toJson()
        val nestedEl = feedItem[STRINGS[61]]
        val nested = nestedEl?.let { JsonUtils.toObject(it) }
        val codeEl = nested?.get(STRINGS[19])
        val code = codeEl?.let { JsonUtils.toString(it, "") } ?: continue
        if (code.isEmpty()) continue

        // Some entries get a suffix on their key
        val kindEl = feedItem[STRINGS[18]]
        val kind = JsonUtils.toString(kindEl, "")
        val key = if (kind.endsWith(STRINGS[12])) "$code${STRINGS[54]}" else code

        // A stored entry is only replaced by a feed with a lower number
        val current = jsonByKey[key]
        if (current != null) {
          val currentNumber = JsonUtils.toInt(JsonUtils.toObject(current[STRINGS[40]])[STRINGS[43]], 0)
          if (feed.number() >= currentNumber) continue
        }
        jsonByKey[key] = feedItem

        // Extract meaningful keywords from the feed names
        for (word in feed.name().split(" ")) {
          if (word.isBlank()) continue
          val k = word.trim().lowercase(Locale.getDefault())
          if (k.length > 3) keywords.add(k)
        }
        feed.shortName().lowercase(Locale.getDefault()).let { k ->
          if (k.length > 3) keywords.add(k)
        }
      } catch (e: Throwable) {
        Logger.error(e, "${STRINGS[52]}${feed.id()} ${feed.shortName()}${STRINGS[62]}${e.message}")
      }
    }

    Logger.info("${STRINGS[46]}${jsonByKey.keys.joinToString(STRINGS[44])}")
    Logger.info("${STRINGS[34]}${keywords.joinToString(STRINGS[5])}")
    afterScan()
    return items
  }

  /** Called after the feed has been collected. */
  protected abstract fun afterScan()

  /**
   * Returns true if the product name contains one of three fixed terms (ignoring case)
   * or any keyword extracted from the feed.
   */
  protected fun isIgnoredName(appName: String): Boolean {
    if (appName.contains(STRINGS[21], ignoreCase = true)) return true
    if (appName.contains(STRINGS[32], ignoreCase = true)) return true
    if (appName.contains(STRINGS[13], ignoreCase = true)) return true
    val lowerName = appName.lowercase(Locale.getDefault())
    for (keyword in keywords) {
      if (keyword.length > 3 && lowerName.contains(keyword)) return true
    }
    return false
  }

  /**
   * Scans a directory to discover an installed product.
   * The location of the info file inside the directory depends on the platform.
   */
  protected fun scanDirectory(dirPath: String, windowsUninstall: String? = null) {
    if (dirPath.isEmpty()) return
    val location = File(dirPath)
    if (!location.exists()) return

    if (SystemInfo.isMac()) {
      // Only directories with the expected ending are accepted here
      if (!dirPath.endsWith(STRINGS[22])) return
      registerAppFromFile(location.canonicalPath, File(location, STRINGS[30]).absolutePath)
      return
    }

    registerAppFromFile(location.canonicalPath, File(location, STRINGS[57]).absolutePath, windowsUninstall)
  }

  /**
   * Parses the info file, merges it with the feed metadata (by product code),
   * resolves the attached image, and creates an [InstalledItem].
   */
  private fun registerAppFromFile(dirPath: String, filePath: String, windowsUninstall: String? = null) {
    val infoFile = File(filePath)
    Logger.info("${STRINGS[8]}$filePath${STRINGS[37]}${infoFile.exists()}")
    if (!infoFile.exists()) return

    if (infoFile.length() > 1024) {
      Logger.b("$filePath${STRINGS[48]}")
      return
    }
    val text = try { infoFile.readText() } catch (t: IOException) {
      Logger.c(t)
      return
    }
    Logger.info("${STRINGS[59]}$dirPath${STRINGS[0]}$text")
    val lst = text.split("")
    if (lst.size != 2) return

    // A descriptor file next to the info file takes precedence over the parsed content
    val descriptorFile = FileUtils2.resolveChild(infoFile.parentFile, STRINGS[41])
    val pd = if (descriptorFile.exists()) {
      try {
        JsonUtils.json().decodeFromString(ProductDescriptor.serializer(), descriptorFile.readText())
      }
      catch (e: Throwable) {
        Logger.c(e, STRINGS[36])
        null
      }
    }
    else {
      null
    } ?: ProductDescriptor(lst[1], lst[1], lst[0])

    val resolvedToken = resolveCode(pd.token, dirPath)
    // Merge the descriptor data with the feed metadata
    val fromFeed = jsonByKey[resolvedToken] ?: run {
      Logger.b("${STRINGS[33]}${pd.token}")
      return
    }

    val jobj = fromFeed.toMutableMap()
    val jnested = JsonUtils.toObject(jobj[STRINGS[42]]).toMutableMap()
    if (SystemInfo.isMac()) {
      JsonUtils.putBoolean(jnested, STRINGS[26], false)
    }
    JsonUtils.putString(jobj, STRINGS[38], pd.title)
    JsonUtils.putString(jobj, STRINGS[47], pd.url)
    JsonUtils.putObject(jobj, STRINGS[31], jnested)
    try {
      val attachmentPath = pd.description
      if (!attachmentPath.isNullOrEmpty()) {
        val attachment = FileUtils2.resolveChild(infoFile.parentFile, attachmentPath)
        if (attachment.exists()) {
          JsonUtils.putString(jobj, STRINGS[2], STRINGS[63] + Base64.getEncoder().encodeToString(attachment.readBytes()))
        }
      }
    }
    catch (e: Throwable) {
      Logger.b(e, STRINGS[55])
    }

    val requiredPath = JsonUtils.asString(JsonUtils.toObject(jobj[STRINGS[31]])[STRINGS[50]], "")
    if (requiredPath.isNotEmpty()) {
      val requiredFile = File(dirPath, requiredPath)
      if (!requiredFile.isFile) {
        Logger.info("${STRINGS[3]}$text${STRINGS[15]}$requiredPath")
        return
      }
    }

    // Use the given uninstaller if it exists, otherwise look for one inside the installation directory
    val un = windowsUninstall?.let { File(it) }?.takeIf { it.exists() } ?: run {
      FileUtils2.resolveChild(FileUtils2.resolveChild(File(dirPath), STRINGS[27]), STRINGS[1])
    }
    if (SystemInfo.isWindows() && !un.exists()) {
      Logger.b("${STRINGS[64]}$dirPath")
    }
    val item = InstalledItem.factory.createItem(
      json = JsonUtils.toJsonObject(jobj),
      sourcePath = dirPath,
      itemLocation = factory.createLocation(File(dirPath), JsonUtils.asString(fromFeed[STRINGS[28]]), "${STRINGS[25]}${pd.url}", true),
      uninstallLocation = if (un.exists()) un.canonicalPath else null,
    )
    Logger.info("${STRINGS[4]}$item${STRINGS[60]}$dirPath")
    items.add(item)
  }

  /** Override to resolve a special code (e.g. appending a suffix) based on the app directory. */
  protected open fun resolveCode(code: String, path: String): String = code

  protected fun addItem(item: InstalledItem) {
    if (!item.isValid) {
      Logger.c("${STRINGS[7]}${item.describe}")
      return
    }
    items += item
  }

  private companion object {
    private val STRINGS: Array<String> = decodeTable()

    // Builds the string table from two encoded blocks of length-prefixed chunks
    private fun decodeTable(): Array<String> {
      val table = arrayOfNulls<String>(66)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = '\t'.code
      var pos = -1
      var key = 31
      var lastBlock = false
      while (true) {
        pos++
        table[count++] = decode(key, toChars(data.substring(pos, pos + chunkLength)))
        pos += chunkLength
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        if (lastBlock) break
        data = ""
        length = data.length
        chunkLength = '2'.code
        pos = -1
        key = 94
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x28).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 7
          1 -> 79
          2 -> 51
          3 -> 11
          4 -> 64
          5 -> 57
          else -> 40
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
