package com.jetbrains.toolbox.validation

import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import okio.FileSystem
import okio.ForwardingFileSystem
import okio.Path

/**
 * The file system the program uses: every call goes to [delegate], after the thread guard has
 * checked that it is not made on the UI thread (see TOOLBOX_IO_ON_MAIN_THREAD).
 */
class FileSystemWithThreadValidation(delegate: FileSystem) : ForwardingFileSystem(delegate) {
  override fun onPathParameter(path: Path, functionName: String, parameterName: String): Path {
    assertNotMainThread("FileSystem.$functionName")
    return path
  }
}
