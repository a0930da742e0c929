// Stand-in for the IDE platform (host): the highlights in a document's markup.
package com.intellij.openapi.editor.ex

import com.intellij.codeInsight.daemon.impl.HighlightInfo

class MarkupModelEx {
  @Volatile
  var highlights: List<HighlightInfo> = emptyList()
}
