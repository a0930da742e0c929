// Stand-in for the IDE platform (host): the highlighting daemon. It stands in for the IDE's inspections
// and clangd by handing on to gcc, whose diagnostics become the highlights in the document's markup.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.util.Processor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.jetbrains.concurrency.Promise

open class HighlightInfo(val severity: HighlightSeverity, val startOffset: Int, val description: String?, val toolTip: String? = null)

interface AsyncDescriptionSupplier {
  fun requestDescription(): Promise<*>
}

private val GCC_DIAGNOSTIC = Regex("""(.+):(\d+):(\d+): (?:fatal )?(error|warning|note): (.*)""")
private val GCC_SEVERITIES = mapOf(
  "error" to HighlightSeverity.ERROR,
  "warning" to HighlightSeverity.WARNING,
  "note" to HighlightSeverity.INFORMATION,
)

class DaemonCodeAnalyzerEx(private val project: Project) : DaemonCodeAnalyzer() {
  private val analyzedFiles = ConcurrentHashMap.newKeySet<VirtualFile>()

  fun isErrorAnalyzingFinished(file: PsiFile) = file.virtualFile in analyzedFiles

  // Returns at once in this stub, while the platform waits for external annotators until they
  // finish or the timeout passes.
  fun waitForExternalAnnotators(timeout: Long, unit: TimeUnit) {}

  // Analyses the editor's file in the background, then publishes daemonFinished for that editor.
  fun restart(editor: FileEditor) {
    val file = editor.file
    analyzedFiles -= file
    thread(isDaemon = true) {
      val document = FileDocumentManager.getInstance().getDocument(file) ?: return@thread
      val gcc = ProcessBuilder("gcc", "-fsyntax-only", "-Wall", "-fdiagnostics-column-unit=byte", file.path)
        .redirectErrorStream(true).start()
      val highlights = gcc.inputStream.bufferedReader().readLines().mapNotNull { line ->
        val (path, row, column, kind, text) = GCC_DIAGNOSTIC.matchEntire(line)?.destructured ?: return@mapNotNull null
        if (path != file.path) return@mapNotNull null
        val lineStart = document.getLineStartOffset((row.toInt() - 1).coerceIn(0, document.lineCount - 1))
        HighlightInfo(GCC_SEVERITIES.getValue(kind), lineStart + column.toInt() - 1, text)
      }
      DocumentMarkupModel.forDocument(document, project, true)!!.highlights = highlights
      analyzedFiles += file
      project.messageBus.publish(DAEMON_EVENT_TOPIC) { it.daemonFinished(listOf(editor)) }
    }
  }

  companion object {
    fun getInstanceEx(project: Project) = project.getService(DaemonCodeAnalyzerEx::class.java)

    /**
     * This stub ignores minSeverity, unlike the platform, which skips highlights below it. This
     * stub also tests only each highlight's start offset against the range.
     */
    fun processHighlights(
      model: MarkupModelEx,
      project: Project,
      minSeverity: HighlightSeverity?,
      startOffset: Int,
      endOffset: Int,
      processor: Processor<in HighlightInfo>,
    ): Boolean = model.highlights.filter { it.startOffset in startOffset..endOffset }.all { processor.process(it) }
  }
}
