package com.jetbrains.toolbox.serialization

import com.jetbrains.toolbox.ChannelDescriptor
import com.jetbrains.toolbox.GraphNode
import com.jetbrains.toolbox.InstallRequest
import com.jetbrains.toolbox.ItemMappers
import com.jetbrains.toolbox.TaskManager
import java.time.Instant
import kotlin.collections.CollectionsKt

/**
 * Aggregates the items of a feed that share the same application type.
 */
class ProductUpdate(item: AppManifest) {
  /**
   * Application type shared by every item of this product
   */
  val productId = item.getAppId()

  /**
   * Item currently presented for this product
   */
  var current: AppManifest = item
    private set

  /**
   * All known items of this product
   */
  val items = mutableListOf<AppManifest>()
  private val extras = mutableMapOf<String, GraphNode>()
  private var state = Status.UNKNOWN
  private var timestamp = Instant.EPOCH
  private val builds = mutableSetOf<String>()

  init {
    addItem(item)
  }

  /**
   * Adds an item if it has the same application type as this product
   * @param item - item to be added
   * @return whether this item was added successfully
   */
  fun addItem(item: AppManifest): Boolean {
    if (productId != item.getAppId()) return false
    items.add(item)
    return true
  }

  fun addBuild(build: String) {
    builds.add(build)
  }

  /**
   * Picks the current item with the selection comparator and sorts all items
   */
  fun selectLatest() {
    current = CollectionsKt.b(items, AppManifest.Companion.selectionComparator())!!
    CollectionsKt.a(items, AppManifest.Companion.sortComparator())
  }

  /**
   * Finds the item with the given application type and build
   * @param targetChannel channel handed to the created request
   * @param applicationType
   * @param build
   */
  fun findMatch(targetChannel: ChannelDescriptor?, applicationType: String, build: String): InstallRequest? {
    val guard = AppManifest.getGuard()
    for (item in items) {
      if (item.getAppId() == applicationType && item.getBuild() == build) return createMatch(targetChannel, item)
      if (guard != null) break
    }
    return null
  }

  /**
   * @param targetChannel
   * @param item
   */
  fun createMatch(targetChannel: ChannelDescriptor?, item: AppManifest): InstallRequest {
    return InstallRequest(targetChannel, item, extras[item.getBuild()])
  }

  /**
   * Finds the item with the lowest channel level whose build is not older than [build];
   * returns null when that item has exactly [build]
   * @param build
   */
  fun findLatestExcept(build: String): AppManifest? {
    val guard = AppManifest.getGuard()
    var min: AppManifest? = null
    for (item in items) {
      if (
        (min == null && guard == null || min != null && !min.isValid() || min!!.getChannelLevel() > item.getChannelLevel())
        && Version(build) <= Version(item.getBuild())
      ) {
        min = item
      }
      if (guard != null) break
    }
    return if (min?.getBuild() == build) null else min
  }

  fun buildInfo(pending: TaskManager? = null): ProductDescriptor {
    val guard = AppManifest.getGuard()
    val allItemsHolder = ArrayList<ItemHolder>(items.size)
    for (entry in items) {
      allItemsHolder.add(
        ItemHolder(
          ConnectionInfo(
            entry.getAppId(),
            entry.getName(),
            entry.getVersion(),
            entry.getBuild()
          )
        )
      )
      if (guard != null) break
    }
    val displayItem = current
    return ProductDescriptor(
      id = stringTable[0] + displayItem.getAppId(),
      displayItem = ProductInfo.fromItem(displayItem),
      usePreview = false,
      hideContextMenu = displayItem.getAppId() == stringTable[2] && displayItem.getVersion().isEmpty() && displayItem.getPackageInfo().getType() == PackageType.Zip,
      displayName = displayItem.getName(),
      progressState = ItemMappers.toProgressState(pending?.findTask(displayItem)),
      applicationType = displayItem.getAppId(),
      allItemsHolder,
      installedBuilds = CollectionsKt.h(builds),
      genericEntry = FeedCard.Companion.map(
        items.iterator().let { iterator ->
          if (!iterator.hasNext()) {
            null
          } else {
            var minElm = iterator.next()
            if (!iterator.hasNext()) {
              minElm
            } else {
              var minElmChannelRank = minElm.getChannel().getRank()
              do {
                val e = iterator.next()
                val eChannelRank = e.getChannel().getRank()
                if (minElmChannelRank > eChannelRank) {
                  minElm = e
                  minElmChannelRank = eChannelRank
                }
              } while (iterator.hasNext())
              minElm
            }
          }
        }!!
      ),
      status = StatusWrapper()
    )
  }

  override fun equals(other: Any?): Boolean {
    return when (other) {
      is ProductUpdate -> buildInfo().equals(other.buildInfo())
      else -> false
    }
  }

  override fun hashCode(): Int {
    return buildInfo().hashCode()
  }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private val stringTable: Array<String> = run {
      val table = arrayOfNulls<String>(7)
      var count = 0
      // Two encrypted blocks of length-prefixed entries; the first entry length of each block is given here
      var block = ""
      var blockLength = "".length
      var entryLength = '\u0004'.code
      var position = -1
      var key = 57
      var lastBlock = false
      while (true) {
        position++
        val entry = block.substring(position, position + entryLength)
        table[count++] = decode(key, decodeChars(entry))
        position += entryLength
        if (position < blockLength) {
          entryLength = block[position].code
        } else if (lastBlock) {
          break
        } else {
          block = ""
          blockLength = "".length
          entryLength = '\u000f'.code
          position = -1
          key = 72
          lastBlock = true
        }
      }
      table as Array<String>
    }

    /**
     * Orders products by their current items
     */
    val comparator: Comparator<ProductUpdate> = ItemVersionComparator

    private fun decodeChars(str: String): CharArray {
      val chars = str.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 26).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      val length = chars.size
      var index = 0
      while (true) {
        if (length <= index) {
          return String(chars).intern()
        }
        val current = chars[index]
        val salt = when (index % 7) {
          0 -> 124
          1 -> 20
          2 -> 51
          3 -> 87
          4 -> 58
          5 -> 83
          else -> 26
        }
        chars[index] = (current.code xor (key xor salt)).toChar()
        ++index
      }
    }
  }
}
