/*
 * Tracks local analysis results pushed in an item list and builds descriptors from executables
 * registered under a per-user Windows registry key. subscribe keeps the matching local results in
 * an atomic cache and posts a refresh task only when that list changed, while refresh always posts
 * a forced update. collectEntries, reached only through the companion's collectEntriesFor, walks
 * each registry subkey and pairs it with a pending item from the host. It then reads each
 * entry-point value, rejects paths that fail the suffix, absolute or existence checks, and wraps
 * each remaining path in a descriptor carrying the matched item plus every cached result.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.h.vg
import org.tinylog.a.W7

class ToolboxLocalEntriesProvider(private val host: ToolboxInstallManager) : EntriesProvider() {
	private val lock = ReentrantLock()
	/**
	 * Replaced as a whole by subscribe and read by collectEntries, so a collection sees one
	 * complete list or the other.
	 */
	private val cachedEntries = AtomicReference<List<AnalysisResult>>(emptyList())
	
	override fun subscribe(items: ItemList) {
		val retval = ArrayList<AnalysisResult>()
		for (item in items.localEntries) {
			if (item.type == strings[2]) {
				retval.add(item.result)
			}
		}
		// List equality is ordered, so an identical list posts nothing while the same results in
		// another order count as a change.
		if (retval != cachedEntries.get()) {
			cachedEntries.set(retval)
			postUpdate(ChangeType.LOCAL_ENTRIES_CHANGED)
		}
	}

	/**
	 * Posts even when the cache is unchanged.
	 */
	override fun refresh() {
		postUpdate(ChangeType.FORCED_UPDATE)
	}

	private fun postUpdate(change: ChangeType) {
		// Hands this provider and the change kind to a new RefreshListTask through Launcher.
		Launcher.launch(RefreshListTask(this, change))
	}

	private fun collectEntries(): List<Descriptor> {
		val retval = mutableListOf<Descriptor>()
		
		// Off Windows there is no registry to read, so an empty list is returned.
		if (!PlatformInfo.isWindows) return(retval)
		
		val installedItems = host.getPendingItems()
		val minVersion = Version(strings[3])
		val keyName = strings[28]
		val hive = RegistryHive.RegistryHive_HKCU

		for (toAdd in RegistryReader.listRegistrySubkeys(hive, keyName)) {
			// Subkeys with no matching pending item are logged and skipped, so every descriptor
			// has a matched release.
			val stableRelease = findByName(installedItems, "${strings[8]}$toAdd")
			if (stableRelease == null) {
				W7.b("${strings[15]}$toAdd${strings[20]}")
				continue
			}
			// The subkey holding the entry points depends on the registered version
			val isNewLayout = minVersion.compareTo(Version(toAdd)) <= 0
			// A subkey whose version equals the minimum gives compareTo 0 and so takes the
			// new-layout suffix.
			val keyPath = if (isNewLayout) "$keyName\\$toAdd${strings[26]}" else "$keyName\\$toAdd${strings[7]}"
			val newList = RegistryReader.enumerateRegistryValuesOf(hive, keyPath)
			
			for (entrypoint in newList) {
				var maybeURI = RegistryReader.readRegistryValue(hive, keyPath, entrypoint)
				// Leading text is dropped only when the marker is found past the start; an index
				// of 0 or -1 leaves the value as read.
				val toBeRemoved = maybeURI.indexOf(if (isNewLayout) "" else strings[5])
				if (toBeRemoved > 0) {
					maybeURI = maybeURI.drop(toBeRemoved)
				}
				
				// The suffix check ignores case.
				if (!maybeURI.endsWith(strings[24], true)) {
					W7.b("${strings[22]}$entrypoint${strings[9]}$keyPath${strings[32]}")
					continue
				}

				// The cleaned path is used from here on even when it differs from the raw value.
				val maybeNowUri = removeIllegalChars(maybeURI)
				if (maybeURI != maybeNowUri) {
					W7.b("${strings[0]}$maybeURI${strings[27]}$maybeNowUri")
				}
				
				val file = File(maybeNowUri)
				// Relative paths are rejected because File would resolve them against the working
				// directory.
				if (!file.isAbsolute) {
					W7.b("${strings[23]}$maybeNowUri${strings[14]}$entrypoint${strings[11]}$keyPath${strings[16]}")
					continue
				}

				if (!file.exists()) {
					W7.b("${strings[17]}$maybeNowUri${strings[31]}$entrypoint${strings[11]}$keyPath${strings[30]}")
					continue
				}

				// Take the newest modification time of the file and its companion files
				var localTime = file.lastModified()
				// A missing companion file reports 0 from lastModified, so it never replaces the
				// main file's time.
				for (suffix in listOf(strings[12], strings[6], strings[10])) {
					val companionTime = File("${file.canonicalPath}${File.separator}${vg.g(file)}$suffix").lastModified()
					if (companionTime > localTime) localTime = companionTime
				}

				W7.a("${strings[21]}${file.absolutePath}${strings[4]}${Instant.ofEpochMilli(localTime).formatInstant()}")

				val descr = Descriptor(
					vg.g(file),
					file.absolutePath,
					file.absolutePath,
					"",
					Instant.ofEpochMilli(localTime)
				)
				descr.addItem(ChannelInfo2(stableRelease, ""))

				// Every cached result is attached to every descriptor built in this pass.
				for (el in cachedEntries.get()) {
					descr.addItem(ChannelInfo2(el, ""))
				}

				retval.add(descr)
			}
		}
		
		return (retval)
	}
  
  companion object {
	// Decodes the encoded string table
	private val strings: Array<String> = run {
		val ss = arrayOfNulls<String>(33)
		var i = 0
		var encoded = ""
		var encodedLength = encoded.length
		var chunkLength = '\u0013'.code
		var pos = -1
		// Each chunk's length comes from the character just before it; the first pass decodes with
		// key 34, and a second pass over new input uses key 124 until that input ends.
		outer@ while (true) {
			var key = 34
			pos++
			var chunk = encoded.substring(pos, pos + chunkLength)
			var stage = -1
			while (true) {
				val decoded = decryptString(key, chunk.toXorChars())
				when (stage) {
					0 -> {
						ss[i++] = decoded
						pos += chunkLength
						if (pos < encodedLength) {
							chunkLength = encoded[pos].code
						} else {
							break@outer
						}
					}
					
					else -> {
						ss[i++] = decoded
						pos += chunkLength
						if (pos < encodedLength) {
							chunkLength = encoded[pos].code
							continue@outer
						}
						encoded = ""
						encodedLength = encoded.length
						chunkLength = '\u0013'.code
						pos = -1
					}
				}
				
				key = 124
				pos++
				chunk = encoded.substring(pos, pos + chunkLength)
				stage = 0
			}
		}
		// The unchecked cast relies on all 33 slots having been filled.
		@Suppress("UNCHECKED_CAST")
		(ss as Array<String>)
	}
    
    @JvmStatic
    fun getLock(p: ToolboxLocalEntriesProvider): ReentrantLock {
      return p.lock
    }
    @JvmStatic
    fun collectEntriesFor(p: ToolboxLocalEntriesProvider):List<Descriptor> {
      return p.`collectEntries`()
    }
    /**
     * Each char is XORed with the key XOR a value chosen by index mod 7; index 8 gives 8 % 7 = 1,
     * so 0x43. The result is interned.
     */
    private fun decryptString(key: Int, cs: CharArray): String {
      var index = 0
      val length = cs.size
      while (length > index) {
        val decoded = (cs[index].code xor (key xor when (index % 7) {
          0 -> 0xd
          1 -> 0x43
          2 -> 0x34
          3 -> 0x2d
          4 -> 0x27
          5 -> 0x11
          else -> 0x5a
        })).toChar()
        cs[index] = decoded
        index++
      }
      return String(cs).intern()
    }
    
    private fun String.toXorChars(): CharArray {
      val chars = toCharArray()
      // Only single-char strings change, XORed with 0x5A (0x50 + 0xa); longer strings pass through
      // as is.
      if (chars.size < 2) {
        val mKey = 0x50 + 0xa
        val decoded = (chars[0].code xor mKey).toChar()
        chars[0] = decoded
      }
      return chars
    }
  }
}
