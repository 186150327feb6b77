/*
 * Builds an about screen: a centered column with a tappable app icon, the app tag taken from
 * AppApp and a fixed version label, shown under the time text. AboutPreview draws the same screen
 * with a null context and an empty click handler, so no host is needed. Tapping the icon calls the
 * onClick passed in by the caller.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.IconButton
import androidx.wear.compose.material3.Text

import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.R

@Composable
fun AboutPreview() {
    AboutScreen(
        null,
        onClick = {}
    )
}

@Composable
fun AboutScreen(context: ComposeContext?, onClick: () -> Unit) {
    Scaffold(
        timeText = {
            TimeText()
        }
    ) {
        // fillMaxSize combined with center arrangement and alignment keeps the whole group
        // centered both ways on the screen.
        Column(
            modifier = Modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is the only control on this screen, and what a tap does is left entirely to
            // the caller.
            IconButton(onClick = { onClick() }) {
                Icon(painterResource(R.drawable.ic_wear), contentDescription = "")
            }
            Spacer(modifier = Modifier.size(16.dp))
            Text(
                text = AppApp.appTag,
                fontSize = 18.sp
            )
            Spacer(modifier = Modifier.size(8.dp))
            Text(
                text = "1.02.009-W",
                fontSize = 12.sp
            )
        }
    }
}
