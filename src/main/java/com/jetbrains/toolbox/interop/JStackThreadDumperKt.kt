/*
 * Holds the dumper's defaults: a dump-name function, the jstack path under the running JVM's
 * java.home, and a timestamped temp directory.
 */
@file:JvmName("JStackThreadDumperKt")

package com.jetbrains.toolbox.interop

import com.jetbrains.app.os.Os
import com.jetbrains.toolbox.FileUtils
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

/**
 * For pid 1234 at 09:05:07 the name is 1234_09-05-07_jstack. It has no date, so two dumps in the
 * same second get the same name.
 */
internal val DEFAULT_NAME_GENERATOR: (ProcessHandle) -> String = {
    val time = DateTimeFormatter.ofPattern("HH-mm-ss").format(LocalTime.now())


    "${it.pid()}_${time}_jstack"
}

internal fun defaultJStackPath(): Path? {
    // Null when java.home is unset. The .exe suffix is added only on Windows.
    return System.getProperty("java.home")?.toPath()?.let {
        it.resolve("bin").resolve("jstack" + (if (Os.isWindows) ".exe" else ""))
    }
}

internal fun createTempDir(fileUtils: FileUtils): Path {
    val timeStamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
    return fileUtils.createTempDirectory("toolbox-freeze-$timeStamp").toOkioPath()
}
