// Stand-in for the IDE platform (host): one document per file, loaded from and saved to the disk.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object FileDocumentManager {
  private val documents = ConcurrentHashMap<VirtualFile, Document>()

  fun getInstance() = this

  fun getDocument(file: VirtualFile): Document? =
    File(file.path).takeIf { it.isFile }?.let { documents.computeIfAbsent(file) { _ -> Document(it.readText()) } }

  fun saveDocument(document: Document) {
    documents.entries.filter { it.value === document }.forEach { File(it.key.path).writeText(document.text) }
  }
}

class FileEditor(val file: VirtualFile)
