/*
 * Implements the Extension plugin that finds and applies updates for an installed app, with every
 * key, label and message read by index from the strings table that the companion object builds
 * once. checkForUpdate puts together an fR object by handing its a method three values: the
 * version read from the product path, the current version from the app's info file and a resolved
 * install directory. applyUpdate runs checkForUpdate again and loads the stored metadata. It then
 * either reloads and writes a marker, or stores the state and rewrites the info file's version and
 * location, calling applyItem after each rewrite.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import org.tinylog.a.W8

class ReleaseUpdater(
		private val metadataStore: Storage
) : Extension {
	override val pluginId: String
		get() = strings[24]

	/**
	 * Builds the update info from the app's locations and its info file,
	 * or returns null when the app has no locations or an empty product code.
	 */
	override fun checkForUpdate(installedApp: InstalledApp): fR? {
		// A null from locations() or an empty product code makes the result null, and applyUpdate
		// then skips all of its work.
		val installLocations = installedApp.manifest.locations() ?: return null
        if (installLocations.productCode.isEmpty()) return null

		val updateInfo = buildObject()
		// The version comes from the file at the product-name path; readVersion falls back to a
		// fixed table entry when that file has no leading entry.
		val updateVersion = readVersion(installLocations)

		updateInfo.a(strings[23], updateVersion)

		val info = checked(strings[9]) {
			openInfoFile(installedApp)
		}
		val currentVersion = info.leadingEntry
		updateInfo.a(strings[25], currentVersion)
		val currentLocation = info[strings[19]]

		// This is non-null only when both location values pass the suffix check in
		// resolveInstallDir, so the key is still written, with an empty string, when they don't.
		val updateInstallDir = UpdateFiles.resolveInstallDir(currentLocation, info[strings[14]])
		updateInfo.a(strings[12], updateInstallDir ?: "")

		return updateInfo
	}

	override fun applyUpdate(updateInfo: fR, installedApp: InstalledApp) {
		// Toolbox state before update
		W8.i.b("${strings[22]}$updateInfo")
		// A second call to checkForUpdate; a null result means nothing below runs.
		val toolboxState = checked(strings[8]) {
			checkForUpdate(installedApp)
		}

		if (toolboxState != null) {
			val currentState = checked(strings[20]) {
				metadataStore.loadById(installedApp)
			} ?: buildObject()

			val newState = currentState

			// Only an explicit true takes this early return, and a null or false carries on. A
			// failed load is caught, so the marker is written either way.
			if (Storage.readBoolean(updateInfo, strings[10]) == true) {
				try {
					metadataStore.loadInto(installedApp.location) { }
				} catch (e: Throwable) {
					W8.i.d(e, "${strings[11]}${e.message}")
				}
				AppFileManager.installer.writeMarker(installedApp)

				return
			}

			checked(strings[13]) {
				// The state is stored before the info file is checked or rewritten.
				metadataStore.storeById(installedApp, newState)
			}

			val infoFile = UpdateFiles.getInfoFile(installedApp)

			// check paths
			if (!infoFile.exists()) {
				ErrorUtils.throwAllWithMessage("${strings[15]}$infoFile")
			}
			val props = openInfoFile(installedApp)

			val oldVersion = props.leadingEntry
			val newVersion = Storage.readString(updateInfo, strings[4])

			if (newVersion != null) {
				// The file is rewritten only when the versions differ, so applying the same
				// version twice does not call applyItem again.
				if (oldVersion != newVersion) {
					W8.i.b("${strings[21]}$oldVersion${strings[28]}$newVersion")
					UpdateFiles.withPropertiesFile(infoFile) { leadingEntry = newVersion }
					AppFileManager.installer.applyItem(installedApp)
				}
			} else {
				ErrorUtils.throwAllWithMessage(strings[7])
			}


			// perform location check after the version update
			val installLocation = Storage.readString(toolboxState, strings[5])

			val currentLocation = Storage.readString(updateInfo, strings[12])

			// The location from the earlier toolboxState is compared with the one in updateInfo.
			// Any difference, including only one being null, rewrites the key and calls applyItem,
			// so applyItem can run twice in one call.
			if (installLocation != currentLocation) {
				W8.i.b("${strings[18]}$installLocation${strings[27]}$currentLocation")
				UpdateFiles.withPropertiesFile(infoFile) { set(strings[14], currentLocation) }
				AppFileManager.installer.applyItem(installedApp)
			}
		}
	}

	private fun openInfoFile(installedApp: InstalledApp): ConfigFile {
		val infoFile = UpdateFiles.getInfoFile(installedApp)
		return ConfigFile.parser.load(infoFile)
	}

    private fun readVersion(locations: ToolboxLocations): String {
        val productCode = locations.productName
        var version = ConfigFile.parser.loadFromPath(productCode).leadingEntry
        if(version == null) {
            W8.i.d("${strings[17]}$productCode")
            version = strings[1]
        }



        return version
    }

    companion object {
        // String constants, stored encoded and decoded at class initialization.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val table = ArrayList<String>(29)
            decodeSegment(table, "", 2, 89)
            decodeSegment(table, "", 4, 51)
            return table.toTypedArray()
        }

        // Each entry is preceded by its length; the first entry's length is given separately.
        private fun decodeSegment(table: MutableList<String>, data: String, firstLength: Int, key: Int) {
            var length = firstLength
            var index = 0
            while (true) {
                table += decode(key, toChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return
                // The character after each entry holds the next entry's length as its char code,
                // so a code of 5 means the next entry spans five characters.
                length = data[index].code
                index++
            }
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // A one-character entry gets an extra xor with 0x5a before the per-position
                // decode.
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 54
                    1 -> 39
                    2 -> 21
                    3 -> 5
                    4 -> 57
                    5 -> 31
                    else -> 90
                }
                // Each character is xored with key xor mask, and the mask repeats every seven
                // positions; index 8 gives 8 % 7 = 1, so it uses mask 39.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
