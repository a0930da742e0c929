// Stand-in for the IDE's C/C++ backend symbol index (host): hands on to universal-ctags over the
// project directory and matches tag names that contain the query, ignoring case.
package com.intellij.clion.radler.core.junie

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

enum class RadSymbolConsumerDecision { Continue, Stop }

class RadSymbolSearchOptions(val includeExternal: Boolean, val timeoutMs: Long, val beforeSearch: suspend () -> Unit)

sealed class RadSymbolSearchOutcome {
  object Completed : RadSymbolSearchOutcome()
  object Stopped : RadSymbolSearchOutcome()
  object TimedOut : RadSymbolSearchOutcome()
}

class RadSymbolMatch(val file: VirtualFile, val nameRangeForCodePreview: TextRange?, val matchingRanges: List<TextRange>)

class RadSymbolSearchService(private val project: Project) {
  suspend fun search(
    query: String,
    options: RadSymbolSearchOptions,
    consumer: suspend (RadSymbolMatch) -> RadSymbolConsumerDecision,
  ): RadSymbolSearchOutcome = withTimeoutOrNull(options.timeoutMs) {
    options.beforeSearch()
    val tags = withContext(Dispatchers.IO) {
      ProcessBuilder("ctags", "-R", "-x", "--_xformat=%N\t%F\t%n", project.basePath).start()
        .inputStream.bufferedReader().readLines()
    }
    for (tag in tags) {
      val (name, path, line) = tag.split('\t').takeIf { it.size == 3 } ?: continue
      val queryStart = name.indexOf(query, ignoreCase = true)
      if (queryStart < 0) continue
      val file = VirtualFile(path)
      val document = FileDocumentManager.getInstance().getDocument(file) ?: continue
      val lineStart = document.getLineStartOffset(line.toInt() - 1)
      val nameStart = lineStart + document.getText(TextRange(lineStart, document.getLineEndOffset(line.toInt() - 1))).indexOf(name).coerceAtLeast(0)
      val match = RadSymbolMatch(
        file,
        TextRange(nameStart, nameStart + name.length),
        listOf(TextRange(nameStart + queryStart, nameStart + queryStart + query.length)),
      )
      if (consumer(match) == RadSymbolConsumerDecision.Stop) return@withTimeoutOrNull RadSymbolSearchOutcome.Stopped
    }
    RadSymbolSearchOutcome.Completed
  } ?: RadSymbolSearchOutcome.TimedOut
}
