// Stand-in for the IDE platform (host): how a file is opened in an editor.
package com.intellij.openapi.fileEditor.impl

data class FileEditorOpenOptions(val reuseOpen: Boolean, val usePreviewTab: Boolean, val requestFocus: Boolean)
