/*
 * Parses a JSON object into builds, products, named payloads and a string map, keeping only
 * entries for the host operating system. Products are also dropped when they have unmet
 * requirements or fail isValid. Every JSON key and message is taken from strings6, which is
 * decoded once when the file initializes. Wrongly shaped arrays or elements are handed to
 * ErrorReporter.fatalError rather than skipped.
 */
package com.jetbrains.toolbox

import c.b.a.Gx
import c.b.e.JsonArray
import c.b.e.JsonObject
import c.b.e.jsonObject
import com.jetbrains.toolbox.auth.TokenPair
import com.jetbrains.toolbox.serialization.BuildPatch
import com.jetbrains.toolbox.serialization.Defaults2
import com.jetbrains.toolbox.serialization.OperatingSystem
import org.tinylog.kotlin.Logger

private val strings6: Array<String> = loadStrings()

/**
 * Drops elements whose key or value is missing, not a string, or blank. A missing or non-array
 * field yields an empty map, and toMap lets a later duplicate key overwrite an earlier one.
 */
private fun readStringMap(myJson: JsonObject): Map<String, String> {
    if (strings6[12] in myJson) {
        return (myJson[strings6[12]] as? JsonArray)?.mapNotNull {
            val key = JsonCodec.path(it)?.let(JsonCodec::stringOrNull) ?: return@mapNotNull null
            val value = JsonCodec.path(it)?.let(JsonCodec::stringOrNull) ?: return@mapNotNull null
            if (key.isBlank() || value.isBlank()) return@mapNotNull null
            key to value
        }?.toMap().orEmpty()
    }
    return emptyMap()
}

/**
 * Skips products with a null or empty name. The optional second field is decoded as a TokenPair
 * and left null when absent.
 */
private fun readItems(myJson: JsonObject): List<NamedPayload> {
    if (strings6[7] in myJson) {
        val products = myJson[strings6[7]]!!

        if (products !is JsonArray) {
            ErrorReporter.fatalError(strings6[8])
        }

        return products.mapNotNull {
            val productJson = it as? JsonObject
            if (productJson == null) {
                ErrorReporter.fatalError(strings6[20])
            }

            val name = productJson[strings6[0]]?.let(JsonCodec::stringOrNull)
            if (name.isNullOrEmpty()) return@mapNotNull null

            val application = productJson[strings6[21]]?.let {
                JsonCodec.json().decodeFromJsonElement(TokenPair.serializer(), it)
            }

            NamedPayload(name, application)
        }
    } else {
        return emptyList()
    }
}

/**
 * Matches the string against the value for the current host. On Windows only strings6[16] passes,
 * so an empty os is rejected there, while a host matching none of the three checks accepts
 * anything.
 */
private fun isPlatformAllowed(os: String): Boolean {
    if (OsType.isWindows() && os != strings6[16]) {
        return false
    } else if (OsType.isLinux() && os != strings6[10]) {
        return false
    } else if (OsType.isMac() && os != strings6[14]) {
        return false
    }

    return true
}

/**
 * Applies the same host rule to the enum form of the operating system.
 */
private fun isOsAllowed(os: OperatingSystem): Boolean {
    if (OsType.isWindows() && os != OperatingSystem.Windows) {
        return false
    } else if (OsType.isLinux() && os != OperatingSystem.Linux) {
        return false
    } else if (OsType.isMac() && os != OperatingSystem.MacOs) {
        return false
    }

    return true
}

private fun readProducts(myJson: JsonObject, capabilities: RequirementsResolver): List<Defaults2> {
    if (strings6[5] !in myJson) {
        return emptyList()
    }

    val parsedProducts = mutableListOf<Defaults2>()

    // A missing or non-array value goes to fatalError.
    when (val productsData = myJson[strings6[17]]) {
        is JsonArray -> {
            for (productJson in productsData) {
                if (productJson !is JsonObject) {
                    ErrorReporter.fatalError(strings6[1])
                }

                val os = productJson[strings6[18]]?.let { JsonCodec.path(it) }?.let(JsonCodec::stringOrNull).orEmpty()

                if (!isPlatformAllowed(os)) continue

                // Missing requirements are treated as an empty object.
                val reqs = productJson[strings6[19]]?.let { JsonCodec.path(it) }?.jsonObject ?: JsonCodec.emptyObject()

                // Any non-empty result from parseRequirements excludes the product.
                if (capabilities.parseRequirements(reqs).isNotEmpty()) continue

                val product = JsonCodec.json().decodeFromJsonElement(Defaults2.serializer(), productJson)
                if (!product.isValid()) {
                    // invalid products are logged and left out
                    Logger.c(strings6[3] + product)
                } else {
                    parsedProducts += product
                }
            }
        }
        else -> {
            ErrorReporter.fatalError(strings6[2])
        }
    }

    return parsedProducts
}

/**
 * Returns an empty list when the field is absent. Decoded builds are kept only if their channel
 * passes the host check and isValid holds.
 */
fun parseBuilds(myJson: JsonObject): List<BuildPatch> {
    val json = JsonCodec.json()
    val serializer = Gx.b(BuildPatch.serializer())
    val builds = myJson[strings6[15]] ?: return emptyList()
    return json.decodeFromJsonElement(serializer, builds).filter { isPlatformAllowed(it.channel) && it.isValid() }
}

// Strings are kept encoded and decoded once when the file is loaded.
@Suppress("UNCHECKED_CAST")
private fun loadStrings(): Array<String> {
    // Reads chunks whose length is given by the character just before each one, filling result in
    // order. After the first pass the loop restarts with a new key, and it returns after the
    // second pass. The unchecked cast requires every one of the 22 slots to be filled.
    val result = arrayOfNulls<String>(22)
    var count = 0
    var data = ""
    var length = "".length
    var chunk = '\u0003'.code
    var pos = -1
    var key = 28
    var secondPass = false
    while (true) {
        pos++
        val part = data.substring(pos, pos + chunk)
        result[count++] = decodeString(key, toKeyedChars(part))
        pos += chunk
        if (pos < length) {
            chunk = data[pos].code
            continue
        }
        if (secondPass) {
            return result as Array<String>
        }
        data = ""
        length = "".length
        chunk = '#'.code
        pos = -1
        key = 106
        secondPass = true
    }
}

/**
 * Single-character strings get an extra XOR with 0x44 before the shared decoding.
 */
private fun toKeyedChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x44).toChar()
    }
    return chars
}

/**
 * XORs each character with key XOR a mask chosen by index modulo 7, so index 8 uses the mask for
 * 1. Interning makes equal results share one instance.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 109
            1 -> 39
            2 -> 1
            3 -> 102
            4 -> 73
            5 -> 4
            else -> 68
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
