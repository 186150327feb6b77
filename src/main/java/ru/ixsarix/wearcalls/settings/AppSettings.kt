/*
 * Holds one immutable snapshot of the settings read by the call services. Its defaults turn every
 * feature off and leave both lists empty.
 */
package ru.ixsarix.wearcalls.settings

data class AppSettings(
    val lastLogRotate: Long = 0L,
    val isWhiteListEnabled: Boolean = false,
    val allContactsInWhiteList: Boolean = false,
    val whiteList: Set<String> = setOf(),
    val isAutoAnswerEnabled: Boolean = false,
    val autoAnswerList: Set<String> = setOf(),
    val isWebCommandsEnabled: Boolean = false,
    val pinCode: String = "",
)
