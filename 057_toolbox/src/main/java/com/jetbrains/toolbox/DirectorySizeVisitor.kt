/*
 * Sums file sizes from a java.nio file tree walk into the caller's Ref.LongRef, which the caller
 * reads once the walk ends; every callback returns CONTINUE.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import kotlin.jvm.internal.Ref

/**
 * Adds the size of every visited file to [counter].
 */
class DirectorySizeVisitor(val counter: Ref.LongRef) : FileVisitor<Path> {
    override fun preVisitDirectory(path: Path?, attrs: BasicFileAttributes?): FileVisitResult =
        FileVisitResult.CONTINUE
    override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
        counter.element += attrs.size()
        return FileVisitResult.CONTINUE
    }

    /**
     * A file whose attributes cannot be read adds nothing to the total and does not stop the walk.
     */
    override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult = FileVisitResult.CONTINUE

    override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
}
