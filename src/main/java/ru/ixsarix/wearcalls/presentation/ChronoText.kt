/*
 * Shows the wall-clock time as HH:mm. A remembered state holds the current LocalTime, and a loop
 * rewrites it every second, which recomposes the Text.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.wear.compose.material3.Text
import kotlinx.coroutines.delay
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * The current time, as HH:mm, refreshed every second.
 */
@Composable
fun ChronoText() {
    var now by remember { mutableStateOf(LocalTime.now()) }
    // The Unit key starts the loop once, and it is cancelled when the composable leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = LocalTime.now()
        }
    }
    Text(text = now.format(DateTimeFormatter.ofPattern("HH:mm")))
}
