/*
 * Builds ProductDescriptor values in two ways. One wraps an existing Item. The other writes
 * executable, configuration source, build number, a use-settings flag and an optional readable
 * name into a mutable copy of an fR value, then wraps that copy in a new Item. Both public
 * builders pass their arguments to the private build method and differ only in the values they
 * supply. The resolveFile overloads join a fixed child name onto a given path.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.util.Comparator

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class SessionFactory private constructor() {

    val comparator: Comparator<ProductDescriptor>
        get() = ProductDescriptor.getOrdering()

    /**
     * Reads a product description from the given [Item].
     *
     * Returns null if the given element does not contain the required information.
     */
    fun create(element: Item): ProductDescriptor? = with(ProductDescriptor(element)) {
        // A descriptor whose isComplete is false is discarded, so callers must handle null.
        if (isComplete) this else null
    }

    /**
     * Creates a [ProductDescriptor] that uses [executable] also as the configuration source, with use settings enabled.
     * The values are written into a mutable copy of [extraSettings].
     */
    fun createWithDefaults(extraSettings: fR, executable: String,
                                        buildNumber: String,
                                        readableName: String?): ProductDescriptor {
        return build(extraSettings, executable, executable, buildNumber, readableName, true)
    }

    /**
     * Creates a [ProductDescriptor] with distinct executable and configuration source.
     * Unlike in [createWithDefaults] use settings will be disabled and no readable name is set.
     * The values are written into a mutable copy of [extraSettings].
     */
    fun createWithoutDefaults(extraSettings: fR,
                                           executable: String,
                                           configurationSource: String,
                                           buildNumber: String): ProductDescriptor {
        return build(extraSettings, executable, configurationSource, buildNumber, null, false)
    }

    private fun build(extraSettings: fR,
                      executable: String,
                      configurationSource: String,
                      buildNumber: String,
                      readableName: String?,
                      useSettings: Boolean): ProductDescriptor {
        // All later writes go to this copy, using keys looked up by index in the companion table.
        val settings = extraSettings.toMutableObject()

        val executableFile = File(executable)
        // If something exists at the path, the path as normalized by File is stored; otherwise the
        // raw string is stored, so a missing executable is still recorded.
        settings.a(strings[13], if (executableFile.exists()) executableFile.path else executable)

        var configurationSourceFile = File(configurationSource)
        // This uses the same exists-or-raw rule as the executable; in createWithDefaults both
        // entries receive the same string.
        settings.a(strings[2], if (configurationSourceFile.exists()) configurationSourceFile.path else configurationSource)

        settings.a(strings[7], buildNumber)
        // Stored as a Boolean: true from createWithDefaults and false from createWithoutDefaults.
        settings.a(strings[12], useSettings)

        // The readable-name entry is written only for a non-null name, so createWithoutDefaults
        // never sets it here.
        readableName?.let {
            settings.a(strings[5], it)
        }

        // Unlike create, this returns the descriptor without checking isComplete.
        return ProductDescriptor(Item(settings))
    }

    /**
     * Joins a fixed child name under the given string path; the File overload uses a different
     * table entry.
     */
    fun resolveFile(executable: String): File {
        return File(executable, strings[8])
    }

    fun resolveFile(executableFile: File): File {
        return File(executableFile, strings[4])
    }

    companion object {
        /**
         * Keys and file names used by index; this class reads entries 2, 4, 5, 7, 8, 12 and 13.
         */
        private val strings =arrayOf<String>(
                "\fP\u006eeĵZ\u0260\u00a9 \u00ca\u00d8P\u0086+!\u0092\u00c9\u00fc\u004f\u00bd\u009alf\u001cR^\u00c6ĵ$ȵ\u00b04y)Ĵ\u00d2`\u0084ĸ\u001df7Ʌ\u00ac8\u0091}",
                "\"ų\u0001z\u0011ă!هu\u00c7\u00c0\u008c;\u0019,\u0089\u00fbH\u00bf\u00f3\u0002\n[Iтπɡ\u0013˦\u00f3ϓ}\u00e6\u001a\b",
                "/V\\\u0000Ơ\u008dϫb\u00cf\u00d2\u00c9\u001cNَ\u0097\u007f\u001e\u0012\u0083©Ub\u00a0Ύ\u007f\u00be͆9c~O\u001c-\u00bek\u00f9Ǐ\u00dc",
                "@\u00f9ʉ\u00da\u00d5:\u008a|*p\u00f4\u00f6\u00a9f|$?·\u009f\u00e5r!.\u008b\u0091\u00d9³\u008cN@>\u00192\u00d7W\u00f0\u00f1",
                "WN\u00ca{\u00c06\u0006\u0096\u00da\\\u001ae\u00c57\f\u001b\u008a",
                "΄\"\u0096j\u00f0ҋ\u0002ԓ8A\u00dfد\u00b5",
                "\u0091\u009a\u001a{\u0019\u000eH\u00a5\u0080\u00d3NA\u00a4\u009fY\u00eeфv",
                "R\u007fзζG\\\u00b9\u00a8\u0004+ \u00a2\u00ed",
                "\u0091\u009b6qEǈsnL\u00b6_",
                "?\u00ed\u0000r[R8\t(\t o",
                "%{[\u00c2b\u0083\\\b\u00b5f\u001a",
                "\u001aa\u00f6\r\u00d1V6[ļ;i6+Ē\u00c2\\\u00d7ܦΤG\"̹\u0000\u00de@\u00daN\rK\u00e2L\u00e7\u00f0^˯\u008aؓ|\u00d6o\u00dc",
                "9++B~d9[S+*d\u0005T{}",
                "\u001d\u001b\u008b\u00bc}xe<\u0016:\u0087ǽذ\u00d6d\u009dҝ\b\u0007\u00de",
                "\u00a2H7\nM\u00ad\u0088\u007f\u00dd !:j@M\u0013",
                "\u008bÙ\u0003D\u00da\u00f5\u00e6g\u008e\u0007sǆdO\u00d4\u009d#ˇ\u00dcߓ",
                "\u00d1r\u00e8,\u00e1l\u00a4n-k\u00ac\u001b\u0010^",
                "[\u00c7\u00ccN@\u0019\u00cd0\u0097Y\u00d8\u00bb:\u00f2hv\u00df"
        )
    }
}
