// Stand-in for the zip-signer library's data source: random-access bytes of a (zip) file.
package org.jetbrains.zip.signer.datasource

import java.nio.ByteBuffer

interface DataSource {
  /** The number of bytes in this source. */
  fun size(): Long

  /** [size] bytes from [offset], ready to read. */
  fun getByteBuffer(offset: Long, size: Int): ByteBuffer

  /** The part of this source from [offset], [size] bytes long. */
  fun slice(offset: Long, size: Long): DataSource
}
