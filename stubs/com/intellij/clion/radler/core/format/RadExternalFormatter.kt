// Stand-in for the IDE's C/C++ backend formatter (host): hands on to clang-format, which finds the
// project's .clang-format by itself and uses its default style without one.
package com.intellij.clion.radler.core.format

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

class RadFormatterException(message: String) : Exception(message)

class RadExternalFormatter {
  fun formatViaBackend(project: Project, file: VirtualFile, range: TextRange, commandName: String) {
    val document = FileDocumentManager.getInstance().getDocument(file) ?: throw RadFormatterException("No document")
    // clang-format counts offsets in UTF-8 bytes.
    fun bytes(end: Int) = document.text.substring(0, end).toByteArray().size
    val clangFormat = ProcessBuilder(
      "clang-format", "--assume-filename=${file.path}",
      "--offset=${bytes(range.startOffset)}", "--length=${bytes(range.endOffset) - bytes(range.startOffset)}",
    ).start()
    clangFormat.outputStream.use { it.write(document.text.toByteArray()) }
    val formatted = clangFormat.inputStream.bufferedReader().readText()
    val errors = clangFormat.errorStream.bufferedReader().readText()
    if (clangFormat.waitFor() != 0) throw RadFormatterException(errors.trim())
    document.text = formatted
  }
}
