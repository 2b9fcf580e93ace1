/*
 * Builds InstalledApp objects and resolves files from a 17-entry string table decoded at class
 * load. The table comes from two packed segments, each with its own XOR key. create turns an app
 * descriptor into a JSON node, writes installation fields under table keys, then wraps the node in
 * ProductInfo2 and InstalledApp. The two public creators differ in the install directory, the
 * bundled flag and whether an installation id is written.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.util.Comparator

class StringCatalog private constructor() {
    companion object {
        // Encrypted string table, stored as two segments with their own keys
        private val strings: Array<String?> = arrayOfNulls<String>(17).also { table ->
            var index = 0

            // Each chunk after the first is prefixed by a char holding its length
            fun readSegment(data: String, firstLength: Int, xorKey: Int) {
                var position = 0
                var chunkLength = firstLength
                while (true) {
                    table[index++] = data.substring(position, position + chunkLength).decodeToString(xorKey)
                    position += chunkLength
                    if (position >= data.length) break
                    chunkLength = data[position].code
                    position++
                }
            }

            readSegment("", 5, 86)
            readSegment("", 8, 14)
        }

        /**
         * The key for each char is the segment key xor a value chosen by index mod 7. For example,
         * the first char of the first segment uses 86 xor 75 = 29.
         */
        private fun String.decodeToString(xorKey: Int): String = this
            .toCharArray()
            .also {
                if (it.size < 2) {
                    it[0] = (it[0].code xor 20).toChar()
                }
            }
            .also { chars ->
                for (i in chars.indices) {
                    val charKey = when (i % 7) {
                        0 -> 75
                        1 -> 105
                        2 -> 54
                        3 -> 105
                        4 -> 108
                        5 -> 8
                        else -> 20
                    }
                    chars[i] = (chars[i].code xor (xorKey xor charKey)).toChar()
                }
            }
            .run { String(this) }
            .run { (this as java.lang.String).intern() }
    }

    /**
     * The String and File overloads use different table entries, 0 and 13, so they name different
     * children of the parent.
     */
    fun resolveFile(parent: String): File = File(parent, strings[0])

    fun resolveFile(parent: File): File = File(parent, strings[13])

    /**
     * Gives null when the built InstalledApp reports that it is not complete.
     */
    fun createValid(descriptor: ProductInfo2): InstalledApp? = InstalledApp(
        descriptor
    ).takeIf { it.isComplete }

    /**
     * Uses the base directory as the installation directory too and marks the app as bundled.
     */
    fun createFor(
        appDescriptor: fR,
        installationBaseDir: String,
        descriptorDownloadUrl: String,
        installationId: String?,
    ): InstalledApp = create(
        appDescriptor = appDescriptor,
        installationBaseDir = installationBaseDir,
        installationDir = installationBaseDir,
        descriptorDownloadUrl = descriptorDownloadUrl,
        installationId = installationId,
        isBundled = true,
    )

    /**
     * Never writes an installation id and marks the app as not bundled.
     */
    fun createPlain(
        appDescriptor: fR,
        installationBaseDir: String,
        installationDir: String,
        descriptorDownloadUrl: String,
    ): InstalledApp = create(
        appDescriptor = appDescriptor,
        installationBaseDir = installationBaseDir,
        installationDir = installationDir,
        descriptorDownloadUrl = descriptorDownloadUrl,
        installationId = null,
        isBundled = false,
    )

    /**
     * Reads InstalledApp.comparator again on each access.
     */
    val comparator: Comparator<InstalledApp>
        get() = InstalledApp.comparator

    /**
     * The node's fields are set before ProductInfo2 is constructed, so that constructor sees the
     * added values.
     */
    private fun create(
        appDescriptor: fR,
        installationBaseDir: String,
        installationDir: String,
        descriptorDownloadUrl: String,
        installationId: String?,
        isBundled: Boolean,
    ): InstalledApp = JsonKt.toObject(appDescriptor)
        .also { node ->
            node.a(
                strings[7],
                File(installationBaseDir).run { takeIf { it.exists() }?.path ?: installationBaseDir })
            // When the directory exists, its File.path form is stored; otherwise the caller's
            // string is stored as given. The same rule applies to the base directory above.
            node.a(
                strings[9],
                File(installationDir).run { takeIf { it.exists() }?.path ?: installationDir })
            node.a(strings[11], descriptorDownloadUrl)
            node.a(strings[16], isBundled)
            // With a null id the key is left out entirely rather than stored as null.
            if (installationId != null) node.a(strings[5], installationId)
        }
        .run(::ProductInfo2)
        .run(::InstalledApp)
}
