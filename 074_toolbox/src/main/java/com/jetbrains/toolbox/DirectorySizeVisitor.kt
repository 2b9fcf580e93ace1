/*
 * Sums the sizes of the files reached in a file tree walk into a counter that the caller supplies,
 * and keeps walking past every directory and every entry that fails to be read.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

/**
 * File visitor calculating the size of the directory tree
 */
class DirectorySizeVisitor internal constructor(private val sizeCounter: Ref.LongRef) : FileVisitor<Path> {

    override fun preVisitDirectory(path: Path?, attributes: BasicFileAttributes?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun visitFile(path: Path?, attributes: BasicFileAttributes): FileVisitResult {
        // The size is added to the shared Ref in place, so the caller reads the total from that
        // same Ref after the walk; entries that reach visitFileFailed add nothing.
        sizeCounter.element += attributes.size()
        return FileVisitResult.CONTINUE
    }

    override fun visitFileFailed(path: Path?, e: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(path: Path?, e: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
