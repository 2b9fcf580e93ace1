/*
 * Sums file sizes during a file tree walk by adding each visited file's size to a counter that the
 * caller passes in and can read afterwards.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Av

class SizeCountingVisitor internal constructor(private val totalSize: Av) : FileVisitor<Path> {

    // Adds the size of each visited file to the running total
    override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
        // Only this callback adds bytes, and the directory callbacks add nothing of their own.
        totalSize.a += attrs.size()
        return FileVisitResult.CONTINUE
    }

    /**
     * @return FileVisitResult.CONTINUE
     */
    override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {

        return FileVisitResult.CONTINUE
    }

    /**
     * @return FileVisitResult.CONTINUE
     */
    override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
        // Failures are ignored, so one unreadable entry neither stops the walk nor changes the
        // total.
        return FileVisitResult.CONTINUE
    }

    /**
     * @return FileVisitResult.CONTINUE
     */
    override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
