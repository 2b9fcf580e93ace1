/*
 * Keeps an installed item's staged options file consistent with the item's channel model.
 * updateModel reads the staged file and records three values in model.details: its header, a
 * version taken from the descriptor's own file, and a key built from two properties. sync later
 * compares the staged file against those recorded values, rewrites whatever differs and refreshes
 * the item. The companion decodes its string tables once, when the class loads, and offers the OS
 * integration helpers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.httpserver.AppSettings
import com.jetbrains.toolbox.model.ChannelModel
import com.jetbrains.toolbox.model.ErrorDetails
import com.jetbrains.toolbox.model.ItemDescriptor
import com.jetbrains.toolbox.model.LocalItem
import java.io.File
import org.tinylog.kotlin.Logger

/**
 * Component that keeps the vmoptions file of an installed item in sync with its channel model
 */
class VmOptionsSynchronizer(private val service: ChannelSettingsStore, private val config: AppSettings) : UpdateObserver {
	override fun updateModel(item: InstalledItem, model: ChannelModel) {
		// Items without a descriptor, or with an empty version name, keep their previous details
		// untouched.
		val pd = item.baseItem.descriptor?: return
		if(pd.versionName.isEmpty()) return
		val prefix = strings[8]
		lateinit var vmOptions: ConfigFile
		try {
			vmOptions = readVmOptions(item)
		} catch(t: Throwable) {
			showMessage("$prefix${strings[16]}${t.message}", t)
		}
		model.details = ErrorDetails(vmOptions.header, resolveVersion(pd), getOptionsKey(vmOptions))
	}

	override suspend fun sync(item: InstalledItem, model: ChannelModel) {
		// Settings are saved before any file work, and a save failure is only reported, so the
		// file comparison still runs.
		val settings = service.getSettingsOf(item)
		try {
			service.saveSettingsOf(item, settings)
		} catch(t: Throwable) {
			showMessage("${strings[6]}${t.message}", t)
		}

		val vf = getStagingFile(item)
		// A missing staging file is only reported; the read below still goes ahead.
		if(!vf.exists()) {
			showMessage("${strings[0]}$vf")
		}

		// The file is read once, so the options comparison below uses values from before any
		// header rewrite.
		val vmOptions = readVmOptions(item)
		val currentFileHeader = vmOptions.header
		val expectedHeader = model.details?.header ?: showMessage(strings[13])
		if(currentFileHeader != expectedHeader) {
			Logger.info("${strings[17]}$currentFileHeader${strings[2]}$expectedHeader")
			useFile(vf) { it.replaceHeader(expectedHeader) }
			// The item is refreshed after each rewrite, so when both the header and the options
			// differ it is refreshed twice.
			FileOps.refresh(item, config)
		}

		val currentOptionsHash = getOptionsKey(vmOptions)
		val expectedOptionsHash = model.details?.options
		if(currentOptionsHash != expectedOptionsHash) {
			Logger.info("${strings[14]}$currentOptionsHash${strings[9]}$expectedOptionsHash")
			useFile(vf) { it.replaceOptions(expectedOptionsHash) }
			FileOps.refresh(item, config)
		}
	}

	/**
	 * The key is built only from these two properties, so other differences in the file never
	 * cause an options rewrite.
	 */
	private fun getOptionsKey(vmoptions: ConfigFile) = resolveCanonicalPath(vmoptions.getProperty(strings[5]), vmoptions.getProperty(strings[1]))

	private fun readVmOptions(item: InstalledItem): ConfigFile {
		val file = getStagingFile(item)
		return ConfigFile.reader.read(file)
	}

	private fun resolveVersion(platformData: ItemDescriptor): String {
		val vmOptionsFile = platformData.path
		val currentFileHeader =
			ConfigFile.reader
				.parse(vmOptionsFile).header

		// When the descriptor's file has no header, the version falls back to a fixed table entry
		// instead of null.
		if(currentFileHeader == null) {
			Logger.c("${strings[11]}$vmOptionsFile")
			return strings[15]
		}
		return currentFileHeader
	}

	companion object OsIntegrationHelper {
		// String tables are kept xor-encoded as length-prefixed chunks and decoded once on load
		private val strings = decodeStrings(
			18,
			"", ')'.code, 123,
			"", 2, 70,
			0x26, intArrayOf(59, 73, 59, 65, 96, 3, 38))

		private val integrationStrings = decodeStrings(
			8,
			"", 0x12, 81,
			"", '$'.code, 14,
			0x7b, intArrayOf(24, 15, 69, 14, 102, 98, 123))

		fun integrateEntry(entry: LocalItem, osIntegrationManager: BaseInstaller) {
			val file = getStagingFile(entry.item)
			// An entry whose staging file is absent is logged and not registered as a service.
			if(!file.exists()) {
				Logger.c("${integrationStrings[4]}$file")
				return
			}
			osIntegrationManager.addAsService(file.absolutePath)
		}

		fun normalizePath(path: File): String =
			if(Os.isWindows()) {
				path.canonicalPath.replace("", integrationStrings[1])
			} else {
				path.canonicalPath
			}

		/**
		 * Fills the count slots in order from two blobs. Each blob starts with a chunk of the
		 * given length, and after each chunk one character gives the next chunk's length. Example:
		 * for a 7-character blob with a first length of 3, characters 0-2 form a chunk, character
		 * 3 holds the value 3, characters 4-6 form the next chunk, and index 7 ends the blob.
		 */
		private fun decodeStrings(
			count: Int,
			firstBlob: String, firstChunkLength: Int, firstKey: Int,
			secondBlob: String, secondChunkLength: Int, secondKey: Int,
			singleCharMask: Int, mask: IntArray
		): Array<String> {
			val result = arrayOfNulls<String>(count)
			var next = 0
			val blobs = listOf(
				Triple(firstBlob, firstChunkLength, firstKey),
				Triple(secondBlob, secondChunkLength, secondKey))
			for((blob, initialLength, key) in blobs) {
				var chunkLength = initialLength
				var index = 0
				while(true) {
					result[next++] = decodeChunk(blob.substring(index, index + chunkLength), key, singleCharMask, mask)
					index += chunkLength
					if(index >= blob.length) break
					// the character after a chunk holds the length of the next one
					chunkLength = blob[index].code
					index++
				}
			}
			// The cast assumes the blobs yield exactly count chunks; fewer chunks leave nulls, and
			// more throw an index error.
			@Suppress("UNCHECKED_CAST")
			return result as Array<String>
		}

		/**
		 * Each character is xored with key xor mask[i % 7], so mask needs seven entries; for
		 * example, position 9 uses mask[2].
		 */
		private fun decodeChunk(chunk: String, key: Int, singleCharMask: Int, mask: IntArray): String {
			val chars = chunk.toCharArray()
			// A one-character chunk gets an extra xor with singleCharMask before the per-position
			// xor.
			if(chars.size < 2) {
				chars[0] = (chars[0].code xor singleCharMask).toChar()
			}
			for(i in chars.indices) {
				chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
			}
			// Interning makes equal decoded strings share one instance.
			return String(chars).intern()
		}
	}
}
