/*
 * Defines the two legal documents, each with a key and a display title.
 */
package com.bravovo.cloud

enum class LegalDocumentType(val key: String, val title: String) {
    TERMS("terms", "用户协议"),
    PRIVACY("privacy", "隐私政策"),
}
