package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function3

/**
 * Three String parameters; the order category, content, contact must match the call.
 */
internal class SubmitFeedbackRef36(private val receiver: MainViewModel) : Function3<String, String, String, Unit> {
    override fun invoke(
        category: String,
        content: String,
        contact: String
    ) {
        receiver.submitFeedback(category, content, contact)
    }
}
