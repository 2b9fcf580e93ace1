package com.jetbrains.toolbox

import java.io.File

private object FileNameGetter: (File) -> String {
  override fun invoke(file: File): String = file.name
}
