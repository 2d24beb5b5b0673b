/*
 * Adapts a MainViewModel to a two-argument function type. It forwards references and values to
 * applyRenderedReferences and returns that map unchanged.
 */
package com.bravovo.cloud

internal class ApplyRenderedReferencesRef(private val receiver: MainViewModel) : (List<RenderedReferenceEntry>, Map<String, String>) -> Map<String, String> {
    override fun invoke(references: List<RenderedReferenceEntry>, values: Map<String, String>): Map<String, String> {
        return receiver.applyRenderedReferences(references, values)
    }
}
