/*
 * Collects launchable executables through three passes in finish(), each feeding addResult or
 * scanPath. The first reads subkeys under one root key in the user and machine hives, in both
 * registry views. The second reads product subkeys under a machine key, then adds variants found
 * under the same key in the user hive. The third walks the instances from
 * VisualStudio2017.enumerateInstances and the extra configuration directories of each. Registry
 * access goes through WindowsShell.instance, and every key name, value name, file name and log
 * text comes from the companion's strings table, built once when the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sU
import org.tinylog.a.W7

/**
 * Scanner for Microsoft Visual Studio 2017+
 */
class InstallationScanner : ResourceScanner() {

    override fun finish() {
        // Scan installations by registry
        for (hive in arrayOf(RegistryHive.RegistryHive_HKCU, RegistryHive.RegistryHive_HKLM)) {
            // Each hive is queried first in the true view and then in the false one, so a subkey
            // present in both views is handled once per view.
            for (wow64 in arrayOf(true, false)) {
                val root = strings[24]
				val subkeys = WindowsShell.instance.listRegistrySubkeys(hive, root, wow64)
				
				for (subkeyName in subkeys) {
					// Only subkeys for which isExcluded() returns true reach the reads below.
					if (!subkeyName.isExcluded()) {
						continue
					}

					// An empty string from readRegistryString is treated as a missing value here
					// and in every check below.
					val installRoot = WindowsShell.instance.readRegistryString(hive, ("${root}\\${subkeyName}"), strings[1], wow64)
					// Fall back to the installer location when no install root is registered
					val installPath = if (installRoot.isNotEmpty()) {
						installRoot
					} else {
						val installerPath = WindowsShell.instance.readRegistryString(hive, ("${root}\\${subkeyName}"), strings[25], wow64)
						if (installerPath.isNotEmpty()) {
							val installerFile = File(installerPath)
							if (installerFile.exists()) {
								// Takes the grandparent directory of the installer file, e.g.
								// A\B\setup.exe gives A.
								installerFile.parentFile.parent
							} else {
								""
							}
						} else {
							""
						}
					}
					val instanceName = WindowsShell.instance.readRegistryString(hive, ("${root}\\${subkeyName}"), strings[4], wow64)
					val instanceVersion = WindowsShell.instance.readRegistryString(hive, ("${root}\\${subkeyName}"), strings[31], wow64)

					// All four values must be present and the path must exist on disk, otherwise
					// the subkey is skipped without a log entry.
					if ((installPath != "") && File(installPath).exists() && (instanceName != "") && (instanceVersion != "")) {
						W7.i.b("${strings[19]}${installPath} ${instanceName}${strings[2]}${instanceVersion})")
						// The scan receives one more value read from the same subkey.
						scanPath(installPath, WindowsShell.instance.readRegistryString(hive, ("${root}\\${subkeyName}"), strings[29], wow64))
					}
				}
            }
        }

		// Scan installations by known products
		val productsKey = strings[12]

        for (wow64 in arrayOf(true, false)) {
            for (productName in WindowsShell.instance.listRegistrySubkeys(RegistryHive.RegistryHive_HKLM, productsKey, wow64)) {
                // A product is used only when this value names an existing directory that holds
                // the expected executable.
                val path = WindowsShell.instance.readRegistryString(RegistryHive.RegistryHive_HKLM, "${productsKey}${""}${productName}", strings[26], wow64)
                if ((path != "") && File(path).exists()) {
                    val exe = File(path, strings[20])

                    if (!exe.exists()) {
                        W7.i.b("${strings[32]}${path}${strings[33]}${exe}${strings[23]}")
                        continue
                    }

                    W7.i.b("${strings[21]}${productName}${strings[9]}${path}")
                    // The label uses the LookupTable mapping for the product name, falling back to
                    // the raw name when there is no entry.
                    val displayName = "${strings[30]}${LookupTable.getMappings()[productName] ?: productName}"
                    addResult(
                        FileOps2.create(
                            exe,
                            productName,
                            "",
                            null,
                            displayName
                        )
                    )

                    // Scan for related products registered under the current user
                    for (subproductName in WindowsShell.instance.listRegistrySubkeys(RegistryHive.RegistryHive_HKCU, productsKey, wow64)) {
                        if (subproductName.startsWith(productName) && !subproductName.startsWith("${productName}${""}") && (subproductName != productName)) {
                            // The flavor is the suffix after the product name, e.g. product "X"
                            // and subkey "XExp" give "Exp".
                            val flavor = subproductName.substring(productName.length)
                            W7.i.b("${strings[27]}${flavor}")
                            addResult(
                                FileOps2.create(
                                    exe,
                                    productName,
                                    flavor,
                                    null,
                                    displayName
                                )
                            )
                        }
                    }
                }
            }
        }

        // Enumerate Visual Studio by API
        for (instance in VisualStudio2017.enumerateInstances()) {
            W7.i.b("${strings[0]}${instance.instanceId} ${instance.displayName} ${instance.version}${strings[10]}${instance.installPath}")

            // The install path itself must exist before the executable inside it is checked, and
            // each failure is logged through c() and skips the instance.
            val exe = File(instance.installPath)

            if (!exe.exists()) {
                W7.i.c("${strings[5]}${instance.installPath}${strings[16]}")
                continue
            }

            val executableFile = File(instance.installPath, strings[6])

            if (!executableFile.exists()) {
                W7.i.c(
                    "${strings[34]}${executableFile.path}${strings[22]}" +
                            "${strings[3]}${instance.installPath}${strings[28]}"
                )
                continue
            }

            // Unlike the registry passes, API results carry the instance id as their fourth
            // argument.
            addResult(
                FileOps2.create(
                    executableFile,
                    instance.version,
                    "",
                    instance.instanceId.toString(),
                    instance.displayName.toString()
                )
            )

            // Enumerate additional hives of this instance
            val instancesDir =
                FileCopier.resolveFile(
                    FileCopier.resolveFile(File(AppPaths.instance.configDirPath), strings[8]),
                    strings[15]
                )
            // The directory is the configuration dir joined with two fixed segments, and it is
            // logged before any lookup.
            W7.i.b(instancesDir.path)

            instance.version.split(*charArrayOf()).let {
                // A version that splits into fewer than two parts gets no extra hive lookup.
                if (it.size < 2) {
                    return@let
                }

                val versionPrefix = "${it[0]}${""}${it[1]}${""}${instance.instanceId}"
                // When listFiles returns null, for example when the directory is missing, the hive
                // list is empty.
                val hives: List<String> = instancesDir.listFiles(PatternDirectoryFilter(versionPrefix))
                    ?.map { directoryName ->
                        directoryName.name
                    }
                    ?.let { names -> sU.f(names) }
                    ?: emptyList()
                for (hiveName in hives) {
                    // The directory named exactly by the prefix is the main instance already added
                    // above, so only longer names add a flavored result.
                    if ((hiveName != versionPrefix) && hiveName.startsWith(versionPrefix)) {
                        val flavor = hiveName.substring(versionPrefix.length)
                        W7.i.b("${strings[11]}${FileCopier.resolveFile(instancesDir, hiveName).path}")
                        addResult(
                            FileOps2.create(
                                executableFile,
                                instance.version.toString(),
                                flavor,
                                instance.instanceId.toString(),
                                instance.displayName.toString()
                            )
                        )
                    }
                }
            }
        }
    }

	/**
	 * The strings table is filled once at class initialisation, before finish() can read any
	 * entry.
	 */
	companion object {
		// Strings encryption
		private val strings = buildStrings(35, 36, 112, 120, 28)

		/**
		 * Arrays of length one get an extra XOR with a fixed constant, and longer arrays pass
		 * through unchanged.
		 */
		private fun toXorChars(string: String): CharArray {
			val chars = string.toCharArray()
			if (chars.size < 2) {
				chars[0] = (chars[0].code xor 103).toChar()
			}
			return chars
		}

		/**
		 * Each char is XORed with the seed combined with one of seven per-position constants,
		 * which cycle with x % 7; the result is interned.
		 */
		private fun decryptString(seed: Int, chars: CharArray): String {
			for (x in chars.indices) {
				val y = seed xor (x % 7).let { offset ->
					when(offset) {
						0 -> 67
						1 -> 116
						2 -> 63
						3 -> 69
						4 -> 3
						5 -> 53
						else -> 103
					}
				}
				chars[x] = (chars[x].code xor y).toChar()
			}
			return String(chars).intern()
		}

		/**
		 * Fills count entries in order, starting at firstLength/firstKey and switching once to
		 * secondLength/secondKey; after each chunk, the char at the next position gives the length
		 * of the following chunk.
		 */
		private fun buildStrings(count: Int, firstLength: Int, firstKey: Int, secondKey: Int, secondLength: Int): Array<String> {
			val strings = arrayOfNulls<String>(count)
			// Two encoded blocks; every chunk after the first one of a block is prefixed by its length
			var encodedStrings = ""
			var key = firstKey
			var size = firstLength
			var position = -1
			var secondBlockLoaded = false
			var j = 0
			while (true) {
				position++
				strings[j++] = decryptString(
					key,
					toXorChars(encodedStrings.substring(position, position + size))
				)
				position += size
				if (position < encodedStrings.length) {
					// The length char is skipped by the position++ at the top of the loop.
					size = encodedStrings[position].code
					continue
				}
				if (secondBlockLoaded) {
					break
				}
				encodedStrings = ""
				key = secondKey
				size = secondLength
				position = -1
				secondBlockLoaded = true
			}
			@Suppress("UNCHECKED_CAST")
			return strings as Array<String>
		}
	}
}
