package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

/**
 * Sums the sizes of visited files into a LongRef owned by the caller during a file tree walk, and
 * the caller reads totalSize.element afterwards. Every callback returns CONTINUE, so nothing stops
 * the traversal.
 */
class DirectorySizeCounter(private val totalSize: Ref.LongRef) : FileVisitor<Path> {
    override fun postVisitDirectory(path: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(path: Path?, attributes: BasicFileAttributes): FileVisitResult {
        totalSize.element = totalSize.element + attributes.size()
        return FileVisitResult.CONTINUE
    }

    /**
     * A file that cannot be read adds nothing to the total, and the walk goes on.
     */
    override fun visitFileFailed(path: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun preVisitDirectory(path: Path?, attributes: BasicFileAttributes?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
