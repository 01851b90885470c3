/*
 * Draws the heading item of the network inspection list: a back button, a Polish title and
 * subtitle, and a ResultDetails block explaining that advertised services on the current Wi-Fi are
 * checked.
 */
package com.syvalin.analyzer.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.syvalin.analyzer.engine.network.NetworkInspectionSession
import com.syvalin.analyzer.ui.theme.cyan
import com.syvalin.analyzer.ui.theme.onBackground

@Composable
internal fun LazyItemScope.NetworkInspectionHeader(
    session: NetworkInspectionSession,
    onBack: () -> Unit
) {
                // The back button stops the session before calling onBack, so leaving through this
                // button ends any running discovery, the same as the system back handler on the
                // screen.
                TextButton(
                    onClick = {
                        session.stop()
                        onBack()
                    }
                ) {
                    Text("← Wróć")
                }
                Text(
                    "Usługi w tej sieci",
                    color = onBackground,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Text("Osobne sprawdzanie Wi-Fi • do 30 sekund", color = cyan, fontSize = 16.sp)
                ResultDetails(
                    title = "Co sprawdzamy w sieci?",
                    content = {
                        Text("Usługi ogłaszane przez urządzenia w bieżącej sieci Wi-Fi.")
                    }
                )
}
