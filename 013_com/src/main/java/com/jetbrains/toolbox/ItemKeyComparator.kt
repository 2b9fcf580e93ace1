package com.jetbrains.toolbox

// Orders installed tools by their product info
private object ItemKeyComparator : Comparator<InstalledTool> {
    override fun compare(a: InstalledTool, b: InstalledTool): Int = ProductInfo2.date.compare(a.info, b.info)
}
