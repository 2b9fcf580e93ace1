package com.jetbrains.toolbox.interop

private val PNG_SIGNATURE: ByteArray = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)

/**
 * PE32Plus is 16 bytes further than PE32: 128 against 112.
 */
private fun getResourceEntryOffset(peKind: PeKind): Long = when (peKind) {
	PeKind.PE32 -> 112L
	PeKind.PE32Plus -> 128L
}
