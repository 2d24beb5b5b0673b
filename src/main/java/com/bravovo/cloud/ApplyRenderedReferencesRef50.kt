package com.bravovo.cloud

import kotlin.jvm.functions.Function2

/**
 * Returns whatever map the view model produces; no transformation happens in this wrapper.
 */
internal class ApplyRenderedReferencesRef50(private val receiver: MainViewModel) : Function2<List<RenderedReferenceEntry>, Map<String, String>, Map<String, String>> {
    override fun invoke(references: List<RenderedReferenceEntry>, values: Map<String, String>): Map<String, String> {
        return receiver.applyRenderedReferences(references, values)
    }
}
