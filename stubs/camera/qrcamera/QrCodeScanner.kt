// Stand-in for a camera preview with a QR decoder (a device the host lacks): the payload that a
// QR code would hold is typed into a field and handed on as if it had been scanned.
package qrcamera

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun QrCodeScanner(onScanned: (String) -> Unit, modifier: Modifier = Modifier) {
    var payload by remember { mutableStateOf("") }
    Column(modifier = modifier.fillMaxWidth()) {
        OutlinedTextField(
            value = payload,
            onValueChange = { payload = it },
            label = { Text("QR") },
            modifier = Modifier.fillMaxWidth(),
        )
        Button(onClick = { onScanned(payload) }, enabled = payload.isNotBlank()) { Text("OK") }
    }
}
