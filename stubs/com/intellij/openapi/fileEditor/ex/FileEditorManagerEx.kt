// Stand-in for the IDE platform (host): the project's open editors. Opening a file starts the daemon on it.
package com.intellij.openapi.fileEditor.ex

import com.intellij.codeInsight.daemon.impl.DaemonCodeAnalyzerEx
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.impl.FileEditorOpenOptions
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class FileEditorManagerEx(private val project: Project) {
  private val openFiles = ConcurrentHashMap.newKeySet<VirtualFile>()

  fun isFileOpen(file: VirtualFile) = file in openFiles

  /**
   * Options are ignored in this stub, unlike the platform, which honors reuseOpen and
   * requestFocus.
   */
  fun openFile(file: VirtualFile, options: FileEditorOpenOptions): List<FileEditor> {
    openFiles += file
    val editor = FileEditor(file)
    DaemonCodeAnalyzerEx.getInstanceEx(project).restart(editor)
    return listOf(editor)
  }

  fun closeFile(file: VirtualFile) {
    openFiles -= file
  }

  companion object {
    suspend fun getInstanceExAsync(project: Project) = project.getService(FileEditorManagerEx::class.java)
  }
}
