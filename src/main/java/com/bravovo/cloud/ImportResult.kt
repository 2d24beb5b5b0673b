/*
 * Lists import outcomes, each with its wire string.
 */
package com.bravovo.cloud

enum class ImportResult(val wire: String) {
    IMPORTED("IMPORTED"),
    PROBLEM("PROBLEM"),
}
