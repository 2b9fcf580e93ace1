/*
 * Wraps a Zga property document for one toolbox item. The constructors fill the document, and the
 * getters read values back for display and sorting. Property keys come from a strings table that
 * is built once, when the class loads. Equality and hashing depend only on the document. compareTo
 * puts enabled items first, then non-default items before default ones, then orders by sort key.
 */
package com.jetbrains.toolbox

import com.Zc.Za.Zc.Zl.Zga

class ToolboxItemKey : Comparable<ToolboxItemKey> {
  companion object {
    fun propertiesOf(key: ToolboxItemKey): Zga {
      return key.document
    }

    // Property keys are kept encoded and decoded once when the class is loaded.
    private val strings: Array<String> = decodeAll()

    @Suppress("UNCHECKED_CAST")
    private fun decodeAll(): Array<String> {
      val result = arrayOfNulls<String>(20)
      var count = 0
      var blob = ""
      var length = blob.length
      var chunkLength = 12
      var offset = -1
      var key = 81
      var secondBlob = false
      while (true) {
        offset++
        result[count++] = decrypt(key, toChars(blob.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
          chunkLength = blob[offset].code
          continue
        }
        if (secondBlob) {
          break
        }
        blob = ""
        length = blob.length
        chunkLength = 24
        offset = -1
        key = 55
        secondBlob = true
      }
      return result as Array<String>
    }

    private fun decrypt(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        chars[index] = (chars[index].code xor (key xor when (index % 7) {
          0 -> 39
          1 -> 1
          2 -> 96
          3 -> 83
          4 -> 26
          5 -> 22
          else -> 66
        })).toChar()
      }
      return String(chars).intern()
    }

    private fun toChars(s: String): CharArray {
      val chars: CharArray = s.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 66).toChar()
      }
      return chars
    }
  }

  constructor(product: ProductInfo2, location: String = "") {
    this.document = buildObject()
    // An empty location falls back to the product's display title.
    this.document.Za(strings[8], if (location.isNotEmpty()) location else product.displayTitle)
    this.document.Za(strings[15], product.name)
    this.document.Za(strings[11], false)
    this.document.Za(strings[6], DataUriCache.register(product.hash))
  }

  /**
   * The product constructor runs first, then the installed-tool properties are added on top, so
   * one document holds both sets.
   */
  constructor(tool: InstalledTool, location: String) : this(tool.info, location) {
    this.document.Za(strings[0], true)
    this.document.Za(strings[19], tool.isEnabled)
    this.document.Za(strings[5], tool.updateChannel)
  }

  fun createProperties(): Zga {
    return buildObject(WriteStateAction(this))
  }

  val isEnabled: Boolean
    get() = getBoolean(this.document.Zc(strings[11]), false)

  val name: String
    get() = this.document.Zc(strings[16]).Zd()

  val location: String
    get() = this.document.Zc(strings[7]).Zd()

  private val sortKey: String
    get() = this.document.Zc(strings[14]).Zd()

  private val isDefault: Boolean
    get() = getBoolean(this.document.Zc(strings[10]), false)

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other == null || this.javaClass != other.javaClass) return false
    // Two keys are equal exactly when their documents are equal, which is why hashCode also uses
    // only the document.
    return this.document == (other as ToolboxItemKey).document
  }

  override fun hashCode(): Int {
    return this.document.hashCode()
  }

  override fun compareTo(other: ToolboxItemKey): Int {
    // Enabled items come before disabled ones, whatever their other properties are.
    if (this.isEnabled != other.isEnabled) {
      return if (this.isEnabled) -1 else 1
    }
    // Disabled items skip the default check and sort by sort key alone. For example, sort keys "a"
    // and "b" give a negative result.
    if (!this.isEnabled) {
      return this.sortKey.compareTo(other.sortKey)
    }
    // Among enabled items, a default item sorts after a non-default one.
    if (this.isDefault != other.isDefault) {
      return if (this.isDefault) 1 else -1
    }
    return this.sortKey.compareTo(other.sortKey)
  }

  private val document: Zga
}
