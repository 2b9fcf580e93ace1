/*
 * Walks a file tree and adds the size of every visited file to a counter that the caller owns. The
 * caller reads the total from that Ref after the walk returns.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

class SizeCalculator internal constructor(private val sizeCounter: Ref.LongRef) : FileVisitor<Path> {
	override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
		return FileVisitResult.CONTINUE
	}

	override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
		sizeCounter.element += attrs.size()
		return FileVisitResult.CONTINUE
	}

	/**
	 * A file that cannot be visited is skipped and the walk goes on, so its size is left out of
	 * the total.
	 */
	override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
		return FileVisitResult.CONTINUE
	}

	override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes?): FileVisitResult {
		return FileVisitResult.CONTINUE
	}
}
