/*
 * Helpers that describe an AppItem, find its local endpoint from VM options and a port file, read
 * text from a stream, and tie calls or closeables to a scope. The public functions only forward to
 * private implementations. Attaching launches a job through CY.a and registers follow-up blocks
 * with scope.launch. The string table that is read by index is built once, when the file loads.
 */
package com.jetbrains.toolbox.http

import c.a.CY
import c.a.DZ
import c.a.Dv
import c.a.Dw
import com.jetbrains.toolbox.AppItem
import com.jetbrains.toolbox.VmOptions
import com.jetbrains.toolbox.getLockFile
import d.KT
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import kotlin.text.Cm

private val lookupStrings: Array<String> = decodeLookupStrings()

fun toDescription(item: AppItem): String =
    describe(item)

fun readEndpoint(item: AppItem): Pair<String, String>? =
    loadEndpoint(item)

/**
 * Runs an UpdateRequestCoroutine for local, path and data inside runScoped, which supplies the
 * CoroutineScopeWrapper receiver.
 */
internal suspend fun transferPayload(local: AppItem, path: String, data: RequestData2): UpdateResult? =
    runScoped(UpdateRequestCoroutine(local, path, data))

fun bindCall(scope: CoroutineScopeWrapper, call: KT) {
    attachCall(scope, call)
}

fun bindCloseable(scope: CoroutineScopeWrapper, closeable: Closeable) {
    attachCloseable(scope, closeable)
}

fun readLineOf(scope: Dv, stream: InputStream): String? =
    readLine(scope, stream)

/**
 * Joins the display name, build version and build number, separated by two strings from the table.
 */
private fun describe(item: AppItem): String =
    buildString {
        append(item.displayName())
        append(lookupStrings[3])
        append(item.build().version())
        append(lookupStrings[1])
        append(item.build().number())
    }

/**
 * Any failure, from reading the lock file through parsing the port, gives null instead of an
 * exception.
 */
private fun loadEndpoint(local: AppItem): Pair<String, String>? {
    val vmOptions = runCatching { local.getLockFile() }
        .mapCatching { file -> VmOptions.READER.read(file) }
        .getOrNull()
        ?: return null
    val settingValue = vmOptions.getProperty(lookupStrings[2])?.takeIf { it.isNotBlank() } ?: return null
    // This property names a file whose trimmed content is the port: "8080\n" gives 8080, while 80
    // or non-numeric text gives null.
    val portFile = vmOptions.getProperty(lookupStrings[6])?.takeIf { it.isNotBlank() } ?: return null
    val port = runCatching {
        Files.readString(Path.of(portFile), Cm.a).trim().toInt().takeIf { it in 100..65535 }
    }.getOrNull() ?: return null
    // With port 8080 the first element is the table prefix followed by "8080", paired with the
    // first property's value.
    return lookupStrings[5] + port to settingValue
}

// Skips leading spaces, then reads the rest of the stream; gives up once the thread or scope is no longer active.
private fun readLine(scope: Dv, stream: InputStream): String? {
    var ch: Int
    do {
        if (Thread.currentThread().isInterrupted || !Dw.a(scope)) {
            return null
        }
        ch = stream.read()
    } while (ch == 32)
    if (ch < 0) {
        return null
    }
    if (Thread.currentThread().isInterrupted || !Dw.a(scope)) {
        return null
    }
    val out = ByteArrayOutputStream()
    // The first non-space byte has already been consumed, so it is written first; copyTo then
    // reads to the end of the stream, not just to a newline.
    out.write(ch)
    stream.copyTo(out)
    return out.toString(Cm.a)
}

/**
 * The call runs as a launched job, and a cleanup block is registered separately through
 * scope.launch.
 */
private fun <T : KT> attachCall(scope: CoroutineScopeWrapper, call: T) {
    launchIn(scope, InvokeTaskAction(call))
    scope.launch(CleanupCoroutine(call))
}

private fun attachCloseable(scope: CoroutineScopeWrapper, call: Closeable) {
    launchIn(scope, CloseResourceAction(call))
    scope.launch(CloseResourceCoroutine(call))
}

private fun launchIn(scope: CoroutineScopeWrapper, block: () -> Unit) {
    // scope must also implement Dv, or this cast fails with ClassCastException.
    attachJob(scope, CY.a(scope as Dv, null, null, InvokeBlockCoroutine(block), 3, null))
}

/**
 * The job is handed to a RetryDelayCoroutine registered through scope.launch; it is not awaited
 * here.
 */
private fun attachJob(scope: CoroutineScopeWrapper, job: DZ) {
    scope.launch(RetryDelayCoroutine(job))
}

internal suspend fun <T> runScoped(action: suspend CoroutineScopeWrapper.() -> T): T =
    Dw.a(RunReleaseTasksCoroutine(action = action))

// Builds the string table of this file from its encoded form.
private fun decodeLookupStrings(): Array<String> {
    // Uses the same two-pass chunk scheme as the handler's table, here with keys 16 then 96 and
    // nine slots.
    val strings = arrayOfNulls<String>(9)
    var count = 0
    var encoded = ""
    var length = encoded.length
    var chunkLength = '\u0016'.code
    var index = -1
    var key = 16
    var secondPart = false
    while (true) {
        index++
        val chunk = encoded.substring(index, index + chunkLength)
        strings[count++] = decodeString(key, toMaskedChars(chunk))
        index += chunkLength
        if (index < length) {
            chunkLength = encoded[index].code
            continue
        }
        if (secondPart) {
            break
        }
        encoded = ""
        length = encoded.length
        chunkLength = '2'.code
        index = -1
        key = 96
        secondPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

private fun toMaskedChars(value: String): CharArray {
    val chars = value.toCharArray()
    // Only one-character chunks get the extra XOR with 0x28.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x28).toChar()
    }
    return chars
}

private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The salt cycles every seven indices, so index 7 reuses the salt of index 0 (106),
        // combined with key as key xor salt.
        val salt = when (i % 7) {
            0 -> 106
            1 -> 29
            2 -> 45
            3 -> 50
            4 -> 69
            5 -> 48
            else -> 40
        }
        chars[i] = (chars[i].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
