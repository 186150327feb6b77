/*
 * Shows a watch screen that runs an embedded web server on port 8080 for as long as the screen is
 * in composition. WebServerScreen's DisposableEffect keeps the display on, takes a low-latency
 * Wi-Fi lock, starts the server without blocking, and writes success, failure and the device
 * address into Compose state; its dispose step undoes each of these. The UI reads that state to
 * show a status label, the server address, and on request a QR code of that address drawn by
 * generateQrCode from what getWiFiIpAddress returns.
 */
package ru.ixsarix.wearcalls.presentation.settings

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.wifi.WifiManager
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.settings.createWebServer

/**
 * With a null ccContext nothing is logged, which lets the preview call this. onBack is only wired
 * to the Back button; the server stops when this composable leaves composition, not on the click
 * itself.
 */
@Composable
fun WebServerScreen(ccContext: ComposeContext? = null, onBack: () -> Unit) {
    val context = LocalContext.current
    // An empty string means no address was found; both the QR button's click check and its label
    // test for it.
    var ipAddress by remember { mutableStateOf("") }
    var isServerRunning by remember { mutableStateOf(false) }
    var hasError by remember { mutableStateOf(false) }
    var showQrCode by remember { mutableStateOf(false) }

    val serverPort = 8080

    // Keyed on Unit, the effect runs once per entry into composition, so recomposition does not
    // create or start a second server.
    DisposableEffect(Unit) {
        val window =
            (context as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Keep Wi-Fi awake with low latency while the server runs
        val wakeLock = (context.getSystemService(Context.WIFI_SERVICE) as WifiManager).createWifiLock(
            WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "WatchServerLock"
        )
        // The lock is taken before the server starts and is released in onDispose only if it is
        // still held.
        wakeLock.acquire()

        val server = createWebServer(
            context,
            serverPort,
            AppLogger("WebServer")
        )

        // Any exception from these steps sets hasError and skips the rest of the block. If start
        // itself throws, isServerRunning stays false.
        try {
            ccContext?.ccLogger?.i("start web server")
            server.start(wait = false)
            isServerRunning = true
            // A null result becomes an empty string. Nothing retries the lookup, so the label
            // stays "Wait for IP" until the screen is entered again.
            ipAddress = getWiFiIpAddress() ?: ""
            ccContext?.ccLogger?.i("IP address: $ipAddress")
        } catch (e: Exception) {
            hasError = true
            ccContext?.ccLogger?.e("x: ${e.message}")
        }

        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ccContext?.ccLogger?.i("stop web server")

            // The dispose steps run in order: the screen-on flag is cleared, the server is
            // stopped, and then the Wi-Fi lock is released.
            server.stop(1000, 2000)

            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            isServerRunning = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The QR view replaces the whole column, and a tap anywhere on it returns to the status
        // view.
        if (showQrCode) {
            Box(
                modifier = Modifier
                    .clickable { showQrCode = false }
                    .fillMaxSize()
            ) {
                Image(
                    bitmap = generateQrCode("http://$ipAddress:$serverPort", 256).asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                )
            }

        } else {
            // "Error" takes priority over the running flag. The colour follows only
            // isServerRunning, so an error shows in red.
            Text(
                text = if (hasError) "Error" else if (isServerRunning) "Started" else "Stopped",
                color = if (isServerRunning) Color.Green else Color.Red,
                style = MaterialTheme.typography.labelMedium
            )

            Spacer(modifier = Modifier.height(8.dp))

            Button(
                onClick = {
                    if (isServerRunning && ipAddress.isNotEmpty()) {
                        showQrCode = true
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.Gray,
                    contentColor = Color.Blue
                )
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Default.QrCode,
                        contentDescription = null
                    )
                    Text(
                        text = if (ipAddress.isEmpty()) "Wait for IP" else "http://$ipAddress:$serverPort",
                        textAlign = TextAlign.Center
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            Button(
                onClick = onBack,
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.DarkGray,
                    contentColor = Color.White
                )
            ) {
                Text("Back")
            }
        }
    }
}

// First non-loopback IPv4 address of any network interface
fun getWiFiIpAddress(): String? {
    val interfaces = NetworkInterface.getNetworkInterfaces()
    return interfaces.iterator().asSequence()
        .flatMap { it.inetAddresses.iterator().asSequence() }
        .filter { !it.isLoopbackAddress && it is Inet4Address }
        .map { it.hostAddress }
        .firstOrNull()
}

fun generateQrCode(text: String, size: Int): Bitmap {
    val writer = QRCodeWriter()
    // The matrix is requested at size by size, so each bitmap pixel reads exactly one matrix cell.
    val bitMatrix: BitMatrix = writer.encode(text, BarcodeFormat.QR_CODE, size, size)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size) {
        for (y in 0 until size) {
            // Set cells are drawn black and unset cells white. With a size of 256 this makes
            // 65,536 setPixel calls.
            bitmap.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
        }
    }
    return bitmap
}

@Preview(showBackground = true)
@Composable
fun WebServerPreview() {
    // Passing a null ccContext means the preview logs nothing.
    WebServerScreen(
        ccContext = null,
        onBack = {}
    )
}
