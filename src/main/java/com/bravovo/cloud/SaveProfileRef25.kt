package com.bravovo.cloud

import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Both parameters are String, so swapped arguments still compile; keep base URL first.
 */
internal class SaveProfileRef25(private val receiver: MainViewModel) : Function2<String, String, Unit> {
    override fun invoke(baseUrl: String, token: String) {
        receiver.saveProfile(baseUrl, token)
    }
}
