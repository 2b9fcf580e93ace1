/*
 * Walks a directory tree as a FileVisitor and adds each visited file's attribute size to the
 * counter's a field. Every callback returns CONTINUE, so directories and unreadable files never
 * stop the walk.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Av

// Adds the size of every visited file to the counter.
class DirectorySizeCounter internal constructor(internal val counter: Av) : FileVisitor<Path> {
    override fun postVisitDirectory(path: Path?, exc: IOException?) = FileVisitResult.CONTINUE

    /**
     * Sizes build up across calls, so one counter used for two walks holds both totals.
     */
    override fun visitFile(file: Path?, attrs: BasicFileAttributes) =
            counter.apply { a += attrs.size() }.let { FileVisitResult.CONTINUE }

    /**
     * A file whose attributes cannot be read adds nothing to the total.
     */
    override fun visitFileFailed(file: Path?, exc: IOException?) = FileVisitResult.CONTINUE

    override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes?) = FileVisitResult.CONTINUE
}
