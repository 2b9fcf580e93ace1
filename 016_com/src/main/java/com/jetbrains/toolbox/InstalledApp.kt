/*
 * Wraps a ProductDescriptor and reads install details from it. Most properties look up a key from
 * the companion table in a fresh copy of the descriptor's record and convert the value with
 * getString or getBoolean. location turns installPath into a ChannelLocation. equals and hashCode
 * go through the descriptor, while hasSameId and matchesRecord compare install paths only. map and
 * withFlag return new instances built from a transformed record and leave this one unchanged.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.io.File

class InstalledApp(private val manifest : ProductDescriptor) {
  val name: String
    get() = manifest.getId()
  val version: String
    get() = manifest.getDisplayName()
  val installPath: String
    get() = getString(manifest.copy().a(strings[12]), "")

  val installDir: File
    get() = File(getString(manifest.copy().a(strings[15]), ""))

  fun resolveFile(parentDirPath: String? = null) : File {
    val parentDir = File(parentDirPath ?: installPath)
    return getSubFile(parentDir)
  }
  /**
   * Null when the stored value is empty.
   */
  val build: String? get() = getString(manifest.copy().a(strings[4]), "").takeIf { it.isNotEmpty() }

  /**
   * Null when the lookup returns null, otherwise the value passed through getBoolean.
   */
  val channel: Boolean? get() = manifest.copy().a(strings[11])?.let {
    getBoolean(it)
  }


  val location: ChannelLocation
    get() {
      // With installPath /opt/app, a portable install gives ChannelLocation(true, /opt/app, ...),
      // and any other gives the parent, ChannelLocation(false, /opt, ...).
      if (isPortable) {
        return ChannelLocation(true, File(installPath), name, productName)
      } else {
        return ChannelLocation(false, File(installPath).parentFile, name, productName)
      }
    }
  val productName: String
      get() = getString(manifest.copy().a(strings[5]))

  val isPortable: Boolean
    get() = getBoolean(manifest.copy().a(strings[9]), false)

  val isValid: Boolean
    get() = UpdateInstaller.helper.validate(this)

   val isInstalled
    get() = !isPortable

  /**
   * Needs a non-empty productName, a non-empty installPath and a valid descriptor.
   */
  val isComplete: Boolean
    get() = productName != "" && installPath != "" && manifest.isValid()

  fun describe() = "${strings[0]}${productName}${strings[8]}${manifest.toEncodedJson()}}"

  fun getRecord(filterUIFlags: Boolean = false): fR = manifest.copy(filterUIFlags)

  /**
   * True when installPath equals the string that r holds under a different table key than the one
   * installPath reads.
   */
  fun matchesRecord(r: fR): Boolean = installPath == getString(r.a(strings[13]))

  /**
   * Two apps with different descriptors but the same path pass this check even though equals
   * returns false for them.
   */
  fun hasSameId(other: InstalledApp): Boolean = installPath == other.installPath

  fun map(transform: (fR) -> fR?): InstalledApp?
      = transform(getRecord())?.let { InstalledApp(ProductDescriptor(it)) }

  /**
   * The !! throws if FlagSetter returns null.
   */
  fun withFlag(flag: Boolean): InstalledApp = map(FlagSetter(flag))!!

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as InstalledApp
    if (manifest != other.manifest) return false
    return true
  }

  override fun hashCode(): Int {
    return manifest.hashCode()
  }

  override fun toString(): String {
    return strings[7] + name + ' '.toString() + version + ' '.toString() + installPath
  }

  fun getManifest() = manifest

  companion object {
    private val strings: Array<String>

    init {
      // Sixteen slots in two passes with keys 117 and 93.
      val decoded = arrayOfNulls<String>(16)
      var count = 0
      var encoded = ""
      var encodedLength = "".length
      var segmentLength = 14
      var offset = -1
      var key = 117
      var lastBlock = false
      while (true) {
        offset++
        decoded[count++] = decryptString(key, toXorChars(encoded.substring(offset, offset + segmentLength)))
        offset += segmentLength
        if (offset < encodedLength) {
          // each further segment is prefixed with its length
          segmentLength = encoded[offset].code
          continue
        }
        if (lastBlock) {
          break
        }
        encoded = ""
        encodedLength = "".length
        segmentLength = 6
        offset = -1
        key = 93
        lastBlock = true
      }
      @Suppress("UNCHECKED_CAST")
      val result = decoded as Array<String>
      strings = result
    }

    private fun toXorChars(s: String): CharArray {
      val cs = s.toCharArray()
      // Only single-character segments get this extra xor.
      if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x52).toChar()
      }
      return cs
    }

    private fun decryptString(key: Int, cs: CharArray): String {
      for (i in cs.indices) {
        // Mask chosen by position modulo 7 and xored with key for each character.
        val mask = when (i % 7) {
          0 -> 66
          1 -> 69
          2 -> 45
          3 -> 64
          4 -> 83
          5 -> 35
          else -> 82
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
      }
      return String(cs).intern()
    }

    @JvmStatic
    val ORDER: Comparator<InstalledApp> = compareBy { it.name }

    /**
     * Returns the absolute form, so resolveFile gives the absolute path of the given directory or
     * of installPath.
     */
    fun getSubFile(parentDir: File): File {
      return parentDir.absoluteFile
    }

  }
}
