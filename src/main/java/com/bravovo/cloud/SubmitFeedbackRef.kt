/*
 * Wraps a MainViewModel as a three-String function that passes category, content and contact to
 * submitFeedback. All three share one type, so callers must keep this order.
 */
package com.bravovo.cloud

internal class SubmitFeedbackRef(private val receiver: MainViewModel) : (String, String, String) -> Unit {
    override fun invoke(
        category: String,
        content: String,
        contact: String
    ) {
        receiver.submitFeedback(category, content, contact)
    }
}
