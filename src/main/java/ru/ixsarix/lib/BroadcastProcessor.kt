package ru.ixsarix.lib

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Простой класс реализации обработчика широковещательных сообщений.
 *
 * @property [processor] - функция принимает широковещательное сообщение в виде [Intent]
 */
class BroadcastProcessor(var processor:((Intent) -> Unit)? = null) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // When no processor is set, received intents are silently ignored.
        processor?.invoke(intent)
    }
}
