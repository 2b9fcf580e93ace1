package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class DetectedApplicationsScannerLinux(locals: LocalChannelProvider) : DetectedApplicationsScanner(locals) {

    override fun scan() {
        Logger.debug(Strings.decodedStrings3[4])
        val installDirs = findInstallDirs()
        for (path in installDirs) {
            val markerFile = File(path).div(Strings.decodedStrings3[0])
            if (markerFile.exists()) continue
            scanApplicationByInstallDir(path)
        }
    }

    fun findInstallDirs(customDesktopEntriesLocations: List<File>? = null): Set<String> {
        val desktopEntriesLocations = customDesktopEntriesLocations ?: allDesktopEntriesLocations
        Logger.debug(Strings.decodedStrings3[1] + desktopEntriesLocations)
        val installDirs = mutableSetOf<String>()
        walkDesktopEntriesLocations(desktopEntriesLocations) { file, desktopFileParsed ->
            try {
                if (desktopFileParsed[FindInstallDirsStrings.decodedStrings[0]]?.startsWith(FindInstallDirsStrings.decodedStrings[2]) != true) return@walkDesktopEntriesLocations
                val installDir = detectInstallationPath(desktopFileParsed) ?: return@walkDesktopEntriesLocations
                if (installDir.contains(
                        Regex(
                            FindInstallDirsStrings.decodedStrings[5]
                        )
                    )
                ) return@walkDesktopEntriesLocations
                installDirs += installDir.removePrefix("")
            } catch (e: Throwable) {
                Logger.info(e, FindInstallDirsStrings.decodedStrings[6] + file + FindInstallDirsStrings.decodedStrings[4])
            }
        }
        return installDirs
    }

    private fun detectInstallationPath(desktopFilesParsed: Map<String, String>): String? {
        val binPath = desktopFilesParsed[Strings.decodedStrings3[2]] ?: return null
        val installation = binPath.takeIf { !it.startsWith(Strings.decodedStrings3[7]) }
            ?: desktopFilesParsed[Strings.decodedStrings3[5]]
            ?: return null
        val binDir = File(installation).parentFile ?: return null
        return if (binDir.name == Strings.decodedStrings3[8]) binDir.parent else binDir.path
    }

    companion object {
        @JvmField
        val SNAP_PREFIX: String = Strings.decodedStrings3[3]

        val allDesktopEntriesLocations: List<File>
            get() {
                val homeDesktopEntries = StandardPaths.home.div(LocationStrings.decodedStrings[4])
                return if (homeDesktopEntries.exists()) StandardPaths.applicationDirs + homeDesktopEntries
                else StandardPaths.applicationDirs
            }

        fun walkDesktopEntriesLocations(
            desktopEntriesLocations: List<File>,
            consume: (String, Map<String, String>) -> Unit
        ) {
            desktopEntriesLocations.forEach { location ->
                location.listFiles { _, name -> name.endsWith(LocationStrings.decodedStrings[1]) }.orEmpty().forEach { desktopFile ->
                    val desktopFileParsed = parseDesktopFile(desktopFile)
                    consume(desktopFile.absolutePath, desktopFileParsed)
                }
            }
        }

        private object LocationStrings {
            // The table is stored in two parts, each decoded with its own seed.
            val decodedStrings: Array<String> = Array(6) { "" }.also { table ->
                var count = 0
                var data = ""
                var length = data.length
                var chunk = 7
                var pos = -1
                var releaseVersion = 24
                var secondPart = false
                while (true) {
                    pos++
                    table[count++] = decodeString(releaseVersion, toDecodeChars(data.substring(pos, pos + chunk)))
                    pos += chunk
                    if (pos < length) {
                        chunk = data[pos].code
                        continue
                    }
                    if (secondPart) break
                    secondPart = true
                    data = ""
                    length = data.length
                    chunk = 11
                    pos = -1
                    releaseVersion = 6
                }
            }

            /**
             * This function converts a string to a character array that can be decoded.
             *
             * @param value The string to be converted.
             * @return A character array that can be decoded.
             */
            fun toDecodeChars(value: String) =
                value
                    .toCharArray()
                    .apply {
                        if (size < 2) {
                            this[0] = (this[0].code xor 0x19).toChar()
                        }
                    }

            /**
             * This function decodes a string from a character array.
             *
             * @param releaseVersion Seed mixed into the key of every character.
             * @param encodedString The character array to be decoded.
             * @return The decoded string.
             */
            fun decodeString(releaseVersion: Int, encodedString: CharArray) =
                encodedString.let {
                    with(it) {
                        releaseVersion.let {
                            indices.forEach { encodedString[it] = generateCandidate(encodedString, it, releaseVersion) }
                            String(encodedString).intern()
                        }
                    }
                }

            /**
             * This function generates a candidate decoded character for a given index in a character array.
             *
             * @param encodedString The character array being decoded.
             * @param index The index of the character to be decoded.
             * @param releaseVersion The seed mixed into the key.
             * @return The candidate decoded character.
             */
            private fun generateCandidate(encodedString: CharArray, index: Int, releaseVersion: Int): Char =
                (encodedString[index].code xor
                    (releaseVersion xor when (index % 7) {
                        0 -> 1
                        1 -> 27
                        2 -> 92
                        3 -> 11
                        4 -> 25
                        5 -> 55
                        else -> 25
                    })).toChar()
        }
    }

    private object Strings {
        // The table is stored in two parts, each decoded with its own seed.
        val decodedStrings3: Array<String> = Array(9) { "" }.also { table ->
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 5
            var pos = -1
            var releaseVersion = 39
            var secondPart = false
            while (true) {
                pos++
                table[count++] = decodeString(releaseVersion, toDecodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                data = ""
                length = data.length
                chunk = 27
                pos = -1
                releaseVersion = 125
            }
        }

        /**
         * This function converts a string to a character array that can be decoded.
         *
         * @param value The string to be converted.
         * @return A character array that can be decoded.
         */
        fun toDecodeChars(value: String) =
            value
                .toCharArray()
                .apply {
                    if (size < 2) {
                        this[0] = (this[0].code xor 0x6f).toChar()
                    }
                }

        /**
         * This function decodes a string from a character array.
         *
         * @param releaseVersion Seed mixed into the key of every character.
         * @param encodedString The character array to be decoded.
         * @return The decoded string.
         */
        fun decodeString(releaseVersion: Int, encodedString: CharArray) =
            encodedString.let {
                with(it) {
                    releaseVersion.let {
                        indices.forEach { encodedString[it] = generateCandidate(encodedString, it, releaseVersion) }
                        String(encodedString).intern()
                    }
                }
            }

        /**
         * This function generates a candidate decoded character for a given index in a character array.
         *
         * @param encodedString The character array being decoded.
         * @param index The index of the character to be decoded.
         * @param releaseVersion The seed mixed into the key.
         * @return The candidate decoded character.
         */
        private fun generateCandidate(encodedString: CharArray, index: Int, releaseVersion: Int): Char =
            (encodedString[index].code xor
                (releaseVersion xor when (index % 7) {
                    0 -> 115
                    1 -> 18
                    2 -> 107
                    3 -> 82
                    4 -> 2
                    5 -> 37
                    else -> 111
                })).toChar()
    }

    private object FindInstallDirsStrings {
        // The table is stored in two parts, each decoded with its own seed.
        val decodedStrings: Array<String> = Array(7) { "" }.also { table ->
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 14
            var pos = -1
            var releaseVersion = 89
            var secondPart = false
            while (true) {
                pos++
                table[count++] = decodeString(releaseVersion, toDecodeChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                data = ""
                length = data.length
                chunk = 14
                pos = -1
                releaseVersion = 20
            }
        }

        /**
         * This function converts a string to a character array that can be decoded.
         *
         * @param value The string to be converted.
         * @return A character array that can be decoded.
         */
        fun toDecodeChars(value: String) =
            value
                .toCharArray()
                .apply {
                    if (size < 2) {
                        this[0] = (this[0].code xor 0x12).toChar()
                    }
                }

        /**
         * This function decodes a string from a character array.
         *
         * @param releaseVersion Seed mixed into the key of every character.
         * @param encodedString The character array to be decoded.
         * @return The decoded string.
         */
        fun decodeString(releaseVersion: Int, encodedString: CharArray) =
            encodedString.let {
                with(it) {
                    releaseVersion.let {
                        indices.forEach { encodedString[it] = generateCandidate(encodedString, it, releaseVersion) }
                        String(encodedString).intern()
                    }
                }
            }

        /**
         * This function generates a candidate decoded character for a given index in a character array.
         *
         * @param encodedString The character array being decoded.
         * @param index The index of the character to be decoded.
         * @param releaseVersion The seed mixed into the key.
         * @return The candidate decoded character.
         */
        private fun generateCandidate(encodedString: CharArray, index: Int, releaseVersion: Int): Char =
            (encodedString[index].code xor
                (releaseVersion xor when (index % 7) {
                    0 -> 40
                    1 -> 18
                    2 -> 91
                    3 -> 10
                    4 -> 54
                    5 -> 68
                    else -> 18
                })).toChar()
    }
}
