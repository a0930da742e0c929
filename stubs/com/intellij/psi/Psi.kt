// Stand-in for the IDE platform (host): PSI files and documents; committing has nothing to do here.
package com.intellij.psi

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class PsiFile(val virtualFile: VirtualFile)

class PsiManager {
  fun findFile(file: VirtualFile) = if (File(file.path).isFile) PsiFile(file) else null

  companion object {
    fun getInstance(project: Project) = PsiManager()
  }
}

class PsiDocumentManager {
  fun commitAllDocuments() {}
  fun commitDocument(document: Document) {}

  companion object {
    fun getInstance(project: Project) = PsiDocumentManager()
  }
}
