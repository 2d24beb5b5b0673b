/*
 * Turns legal Markdown into HTML using one shared CommonMark parser and renderer.
 */
package com.bravovo.cloud

import org.commonmark.Extension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * The parser and the renderer both get this list, so that table and strikethrough nodes are both
 * parsed and rendered.
 */
private val legalMarkdownExtensions: List<Extension> = listOf(
    TablesExtension.create(),
    StrikethroughExtension.create(),
)
private val legalMarkdownParser = Parser.builder().extensions(legalMarkdownExtensions).build()
/**
 * Raw HTML is escaped, unsafe link URLs are sanitized, and soft line breaks become <br /> so a
 * single newline shows as a break.
 */
private val legalMarkdownRenderer = HtmlRenderer.builder()
    .extensions(legalMarkdownExtensions)
    .softbreak("<br />\n")
    .escapeHtml(true)
    .sanitizeUrls(true)
    .build()

fun renderLegalMarkdown(markdown: String): String {
    val document = legalMarkdownParser.parse(markdown)
    return legalMarkdownRenderer.render(document)
}
