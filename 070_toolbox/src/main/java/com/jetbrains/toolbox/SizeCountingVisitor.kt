/*
 * Sums the byte sizes of the files a directory walk visits into a LongRef that the caller owns and
 * reads after the walk. No entry ever stops the walk.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import kotlin.jvm.internal.Ref

class SizeCountingVisitor internal constructor(private val totalSize: Ref.LongRef) : FileVisitor<Path> {
    override fun preVisitDirectory(path: Path?, attrs: BasicFileAttributes?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(path: Path?, attrs: BasicFileAttributes): FileVisitResult {
        totalSize.element += attrs.size()
        return FileVisitResult.CONTINUE
    }

    /**
     * Entries that cannot be read add nothing to the total, and the walk carries on instead of
     * failing.
     */
    override fun visitFileFailed(path: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(path: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
