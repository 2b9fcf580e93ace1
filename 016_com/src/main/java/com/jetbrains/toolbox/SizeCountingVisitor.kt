/*
 * Adds up the sizes of all files reached in a file-tree walk into a LongRef owned by the caller,
 * who reads the total once the walk returns. Every callback returns CONTINUE, so the walk never
 * stops early.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

import kotlin.jvm.internal.Ref

class SizeCountingVisitor internal constructor(internal val counter: Ref.LongRef) : FileVisitor<Path>
{

	override fun preVisitDirectory(path: Path?, attributes: BasicFileAttributes?): FileVisitResult {
		return FileVisitResult.CONTINUE
	}

	override fun visitFile(path: Path?, attributes: BasicFileAttributes): FileVisitResult {
		counter.element += attributes.size()
		return FileVisitResult.CONTINUE
	}

	/**
	 * A file that cannot be read adds nothing to the total and does not abort the walk.
	 */
	override fun visitFileFailed(path: Path?, exception: IOException?): FileVisitResult {
		return FileVisitResult.CONTINUE
	}

	override fun postVisitDirectory(path: Path?, exception: IOException?): FileVisitResult {
		return FileVisitResult.CONTINUE
	}
}
