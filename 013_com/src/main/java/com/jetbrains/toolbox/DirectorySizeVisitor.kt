/*
 * Adds up the size of each file reached during a java.nio file tree walk into a counter that the
 * caller owns and reads after the walk. Every callback returns CONTINUE, so the walk never stops
 * early or skips a subtree.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

class DirectorySizeVisitor(private val counter: Ref.LongRef) : FileVisitor<Path> {
    override fun preVisitDirectory(
        path: Path?,
        basicFileAttributes: BasicFileAttributes?
    ): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(
        path: Path?,
        basicFileAttributes: BasicFileAttributes
    ): FileVisitResult {
        // Adds to the caller's counter without resetting it, so one Ref reused across several
        // walks holds their combined total.
        counter.element += basicFileAttributes.size()
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(
        path: Path?,
        e: IOException?
    ): FileVisitResult {
        // A file that cannot be visited is passed over instead of aborting the walk, and its size
        // is not counted.
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(
        path: Path?,
        e: IOException?
    ): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
