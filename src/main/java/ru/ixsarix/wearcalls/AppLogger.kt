/*
 * Prefixes a tag and forwards info, warning and error messages to the shared AppApp.logger,
 * dropping them while that logger is null.
 */
package ru.ixsarix.wearcalls

class AppLogger(val tag: String) {
    val logger get() = AppApp.logger

    fun i(msg: String) {
        // For example, appTag "WearCalls" and tag "App" give "WearCalls.App"; an empty tag uses
        // appTag alone. appTag is read on each call.
        val tag_ = if (tag.isEmpty()) AppApp.appTag else AppApp.appTag + "." + tag
        logger?.i(tag_, msg)
    }

    fun w(msg: String) {
        val tag_ = if (tag.isEmpty()) AppApp.appTag else AppApp.appTag + "." + tag
        logger?.w(tag_, msg)
    }

    fun e(msg: String) {
        val tag_ = if (tag.isEmpty()) AppApp.appTag else AppApp.appTag + "." + tag
        logger?.e(tag_, msg)
    }

    companion object {
        /**
         * Static form for callers without an instance, using the same tag rule.
         */
        fun i(msg: String, tag: String = "") {
            val tag_ = AppApp.appTag + if (tag.isEmpty()) "" else "." + tag
            AppApp.logger?.i(tag_, msg)
        }
    }
}
