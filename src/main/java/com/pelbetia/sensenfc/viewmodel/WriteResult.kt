/*
 * Result of one tag write, either success or error, each carrying a message for display.
 */
package com.pelbetia.sensenfc.viewmodel

sealed class WriteResult {
    data class Success(val message: String) : WriteResult()
    data class Error(val message: String) : WriteResult()
}
