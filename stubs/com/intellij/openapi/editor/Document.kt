// Stand-in for the IDE platform (host): a document holding a file's text.
package com.intellij.openapi.editor

import com.intellij.openapi.util.TextRange

class Document(text: String) {
  /**
   * Text can be replaced here without a write action, which the platform's Document requires.
   */
  @Volatile
  var text: String = text
    set(value) {
      field = value
      lineStarts = lineStartsOf(value)
    }
  private var lineStarts = lineStartsOf(text)

  val textLength get() = text.length
  val lineCount get() = lineStarts.size

  fun getLineNumber(offset: Int) = lineStarts.indexOfLast { it <= offset }
  fun getLineStartOffset(line: Int) = lineStarts[line]
  fun getLineEndOffset(line: Int) = if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length
  fun getText(range: TextRange) = text.substring(range.startOffset, range.endOffset)

  private fun lineStartsOf(text: String) = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }
}
