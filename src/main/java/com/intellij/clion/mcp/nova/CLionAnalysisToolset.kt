/*
 * Reports the problems found in one C or C++ file by waiting for the IDE's analysis to settle and
 * then reading the highlights left in the file's document markup. The MCP tool resolves the path
 * and hands files that OCSupportedFileChecker rejects to the generic AnalysisToolset. Otherwise,
 * inside the project model host's synced-project block, it commits documents, waits for smart mode
 * and opens the file in an editor if it is not already open. Under one timeout it then waits, in
 * order, for the daemon, the external annotators and the backend markup flush. Only then does it
 * collect the highlights and turn them into 1-based FileProblem entries, and it finally closes any
 * editor it opened itself.
 */
package com.intellij.clion.mcp.nova

import com.intellij.clion.mcp.resolvePathFromMcp
import com.intellij.clion.radler.core.daemon.awaitBackendMarkupFlushed
import com.intellij.clion.radler.core.projectmodel.RadProjectModelHost
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInsight.daemon.impl.AsyncDescriptionSupplier
import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpDescription
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.mcpserver.getProject
import com.intellij.mcpserver.mcpFail
import com.intellij.mcpserver.reportToolActivity
import com.intellij.mcpserver.toolsets.general.AnalysisToolset
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.ex.FileEditorManagerEx
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.waitForSmartMode
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.util.Processors
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.util.concurrency.annotations.RequiresReadLock
import com.intellij.xml.util.XmlStringUtil
import com.jetbrains.cidr.lang.workspace.OCSupportedFileChecker
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.jetbrains.concurrency.Promises

/**
 * Implements McpToolset and keeps no fields, so each call depends only on its arguments and the
 * project taken from the coroutine context.
 */
class CLionAnalysisToolset : McpToolset {

    @McpTool @McpDescription( """
        |Analyzes the specified file for errors and warnings using IntelliJ's inspections (also ReSharper++'s, clangd and clang-tidy).
        |Use this tool to identify coding issues, syntax errors, and other problems in a specific file.
        |Returns a list of problems found in the file, including severity, description, and location information.
        |Note: Only analyzes files within the project directory.
        |Note: Lines and Columns are 1-based.
    """ )
    /**
     * The result is built after the timed block, so on timeout it still returns with timedOut =
     * true and with whatever problems were added before cancellation; adding happens only in the
     * last step, so that is usually none.
     */
    suspend fun get_file_problems(
        @McpDescription("Path relative to the project root")
        filePath: String,
        @McpDescription("Whether to include only errors or include both errors and warnings")
        errorsOnly: Boolean = true,
        @McpDescription("Timeout in milliseconds")
        timeout: Int = 60_000
    ): AnalysisToolset.FileProblemsResult {
        stateReporter(CLionMCPBundle.message("label.analysing", filePath))
        val project = currentCoroutineContext().getProject()
        val vFile = project.resolvePathFromMcp(filePath)
        if (!OCSupportedFileChecker.isSupported(project, vFile)) {
            stateReporter(CLionMCPBundle.message("label.not.supported", filePath))
            // Unsupported files are analyzed by the generic toolset.
            return AnalysisToolset().get_file_problems(filePath, errorsOnly, timeout)
        }
        // The whole pipeline runs inside withSyncedProject, and the FileProblemsResult built at
        // its end is what this method returns.
        return RadProjectModelHost.getInstanceAsync(project).withSyncedProject {
            awaitPatchEngineQueue(project) // Also, before commitAllDocuments
            // Committing on the EDT under a write action brings the PSI in line with the document
            // text before smart mode and the daemon are awaited.
            edtWriteAction { PsiDocumentManager.getInstance(project).commitAllDocuments() }
            waitForSmartMode(project)
            stateReporter(CLionMCPBundle.message("label.file.synchronized", filePath))
            val problems = mutableListOf<AnalysisToolset.FileProblem>()
            val fileEditorManagerEx = FileEditorManagerEx.getInstanceExAsync(project)
            // editForDispose is non-null only when this call opened the file, so the finally block
            // closes only editors the tool opened and leaves the user's own tabs alone; an open
            // editor is needed because awaitDaemonForFile waits for a daemonFinished event that
            // names an editor of this file.
            val editForDispose = withContext(Dispatchers.EDT) {
                if (!fileEditorManagerEx.isFileOpen(vFile)) {
                    fileEditorManagerEx.openFile(vFile, FileEditorOpenOptions(reuseOpen = true, usePreviewTab = true, requestFocus = false))
                } else null
            }
            val timedOut: Boolean = try {
                val startTimeMs = System.currentTimeMillis()
                val completed = withTimeoutOrNull(timeout.milliseconds) {
                    awaitDaemonForFile(project, vFile)
                    stateReporter(CLionMCPBundle.message("label.file.processed.by.local.daemons", filePath))
                    // Gives the external annotators only the budget left over: with timeout 60_000
                    // and a daemon wait of 45_000 ms, remainingMs is 15_000; the clamp keeps it
                    // from going below zero.
                    val remainingMs = (timeout - (System.currentTimeMillis() - startTimeMs)).coerceAtLeast(0)
                    awaitExternalAnnotators(project, remainingMs)
                    stateReporter(CLionMCPBundle.message("label.file.processed.by.external.annotators", filePath))
                    val document = readAction {
                        FileDocumentManager.getInstance().getDocument(vFile)
                            ?: mcpFail("Document not found for $vFile")
                    }
                    // The document is fetched under a read action and the call fails via mcpFail
                    // when none exists; the backend flush is awaited before the markup model is
                    // read.
                    awaitBackendMarkupFlushed(project, document)
                    stateReporter(CLionMCPBundle.message("label.file.processed.by.backend", filePath))
                    val infos = readAction { collectModelHighlightInfos(project, document) }
                    // Asynchronous descriptions are awaited one by one outside the read lock,
                    // before the read action below reads info.description, so
                    // createFileProblemOrNullToIgnore sees them filled in.
                    for (info in infos) {
                        if (info is AsyncDescriptionSupplier) {
                            Promises.await(info.requestDescription()) // does not require read action
                        }
                    }
                    readAction {
                        for (info in infos) {
                            // Infos whose severity maps to null are dropped here, before any line
                            // or column work.
                            val severityString = mapSeverity(info.severity, errorsOnly) ?: continue
                            val problem = createFileProblemOrNullToIgnore(document, info, severityString)
                            if (problem != null) {
                                problems.add(problem)
                            }
                        }
                    }
                }
                // withTimeoutOrNull yields null only when the time ran out, which is what marks
                // the result as timed out.
                completed == null
            } finally {
                if (editForDispose != null) {
                    // NonCancellable lets the editor close even when the timeout or the caller has
                    // cancelled this coroutine.
                    withContext(NonCancellable + Dispatchers.EDT) {
                        fileEditorManagerEx.closeFile(vFile)
                    }
                }
            }
            AnalysisToolset.FileProblemsResult(vFile.path, problems, timedOut)
        }
    }

    /**
     * Sends a progress message to the MCP client through the current coroutine context.
     */
    private suspend inline fun stateReporter(message: String) {
        reportToolActivity(currentCoroutineContext(), message)
    }

    /**
     * Subscribes before checking isErrorAnalyzingFinished, so a daemonFinished event that fires
     * between the check and the wait is not lost; when analysis is already finished it returns at
     * once. It has no timeout of its own and relies on the caller's withTimeoutOrNull, and a
     * repeated complete on the deferred has no effect.
     */
    private suspend fun awaitDaemonForFile(project: Project, vFile: VirtualFile) {
        val deferred = CompletableDeferred<Unit>()
        val connection = project.messageBus.connect()
        try {
            connection.subscribe(DaemonCodeAnalyzer.DAEMON_EVENT_TOPIC, object : DaemonCodeAnalyzer.DaemonListener {
                override fun daemonFinished(fileEditors: Collection<FileEditor>) {
                    if (fileEditors.any { it.file == vFile }) {
                        deferred.complete(Unit)
                    }
                }
            })
            val alreadyDone = readAction {
                val psiFile = PsiManager.getInstance(project).findFile(vFile)
                    ?: mcpFail("PSI file not found for $vFile")
                DaemonCodeAnalyzerEx.getInstanceEx(project).isErrorAnalyzingFinished(psiFile)
            }
            if (!alreadyDone) {
                deferred.await()
            }
        } finally {
            connection.disconnect()
        }
    }

    @RequiresBackgroundThread
    private suspend fun awaitExternalAnnotators(project: Project, timeoutMs: Long) {
        // Runs the blocking wait on the IO dispatcher and swallows only TimeoutException, so slow
        // external annotators do not fail the tool, while any other failure is rethrown.
        withContext(Dispatchers.IO) {
            runCatching {
                DaemonCodeAnalyzerEx.getInstanceEx(project).waitForExternalAnnotators(timeoutMs, TimeUnit.MILLISECONDS)
            }.onFailure { if (it !is TimeoutException) throw it }
        }
    }

    // Collects all highlight infos currently present in the document's markup model.
    @RequiresReadLock
    private fun collectModelHighlightInfos(project: Project, document: Document): List<HighlightInfo> {
        val infos = mutableListOf<HighlightInfo>()
        // Passing true creates the markup model if needed, and the highlights are gathered over
        // the whole text range from 0 to textLength.
        val model = DocumentMarkupModel.forDocument(document, project, true) as MarkupModelEx
        DaemonCodeAnalyzerEx.processHighlights(model, project, null, 0, document.textLength, Processors.cancelableCollectProcessor(infos))
        return infos
    }

    /**
     * ERROR and above is always kept; with errorsOnly every lower severity is null; otherwise
     * WEAK_WARNING up to below ERROR, including WARNING, becomes "WARN". For example, WARNING
     * gives "WARN" when errorsOnly is false and null when it is true.
     */
    private fun mapSeverity(severity: HighlightSeverity, errorsOnly: Boolean): String? = when {
        severity >= HighlightSeverity.ERROR -> "ERROR"
        errorsOnly -> null
        severity >= HighlightSeverity.WEAK_WARNING -> "WARN"
        severity >= HighlightSeverity.INFORMATION -> "INFO"
        else -> null
    }

    @RequiresReadLock
    private fun createFileProblemOrNullToIgnore(document: Document, info: HighlightInfo, severityString: String): AnalysisToolset.FileProblem? {
        // The start offset is clamped so that a highlight past the current text length still maps
        // to the last line instead of throwing.
        val start = info.startOffset.coerceIn(0, document.textLength)
        val line = document.getLineNumber(start)
        val lineStart = document.getLineStartOffset(line)
        val lineEnd = document.getLineEndOffset(line)
        val lineText = document.getText(TextRange(lineStart, lineEnd))
        val column0 = start - lineStart

        // Without a description, fall back to the tooltip text, then to an empty string.
        val descriptionText = info.description
            ?: info.toolTip?.let { XmlStringUtil.stripHtml(it) }
            ?: ""

        // Skip non-error infos that have no description.
        if (descriptionText.isEmpty() && info.severity < HighlightSeverity.ERROR) return null

        // Line and column are shifted to 1-based, as the tool description promises.
        return AnalysisToolset.FileProblem(severityString, descriptionText, lineText, line + 1, column0 + 1)
    }

}
