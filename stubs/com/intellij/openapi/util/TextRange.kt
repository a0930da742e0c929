// Stand-in for the IDE platform (host): an offset range.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int)
