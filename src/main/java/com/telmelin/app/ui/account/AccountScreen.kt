/*
 * The Account tab: the device's referral code, VIP status with its days left and the referral
 * count, all read from ReferralManager's Compose state so a sync or claim redraws them; a friend's
 * code can be claimed while none is; and buttons to share the app and to open Watch History and
 * My List, which the caller handles.
 */
package com.telmelin.app.ui.account

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telmelin.app.ui.components.ReferralClaimField
import com.telmelin.app.ui.theme.accentEmerald
import com.telmelin.app.ui.theme.accentGold
import com.telmelin.app.ui.theme.bgCard
import com.telmelin.app.ui.theme.textMuted
import com.telmelin.app.ui.theme.textPrimary
import com.telmelin.app.ui.theme.textSecondary
import com.telmelin.app.util.ReferralManager

/**
 * AccountScreen keeps no state of its own: everything it shows is read from ReferralManager during
 * composition. Its only outputs are the three navigation and share callbacks, plus whatever
 * ReferralClaimField does when a code is claimed.
 */
@Composable
fun AccountScreen(
    onShareApp: () -> Unit,
    onOpenWatchHistory: () -> Unit,
    onOpenMyList: () -> Unit,
) {
    // Read once here because the toast callback below runs later, outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    // verticalScroll comes before padding, so the 16 dp inset is part of the scrolled content and
    // scrolls with it, instead of shrinking the scroll viewport.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Account", color = textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        AccountCard {
            Text("VIP Status", color = textMuted, fontSize = 12.sp)
            // The day count appears only in the premium branch; a free account shows just "Free",
            // with no count.
            if (ReferralManager.isPremium) {
                Text("👑 VIP Premium", color = accentGold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("${ReferralManager.premiumDaysLeft} days left", color = textSecondary, fontSize = 14.sp)
            } else {
                Text("Free", color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }

        AccountCard {
            Text("My Referral Code", color = textMuted, fontSize = 12.sp)
            // A blank code, whether empty or only spaces, is drawn as "—" so the card never shows
            // an empty line.
            Text(
                text = ReferralManager.myReferralCode.ifBlank { "—" },
                color = accentEmerald,
                fontSize = 24.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 3.sp,
            )
            Text("Referrals: ${ReferralManager.totalReferrals}", color = textSecondary, fontSize = 14.sp)
            OutlinedButton(onClick = onShareApp, modifier = Modifier.fillMaxWidth()) {
                Text("Share App", color = textPrimary)
            }
        }

        // The claim card is drawn only while hasClaimed is false. Once it reads true, the next
        // recomposition drops the card and its field state with it.
        if (!ReferralManager.hasClaimed) {
            AccountCard {
                Text("Have a friend's code?", color = textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                // Only a successful claim reaches this callback, and its message becomes a long
                // toast. A failure stays inside ReferralClaimField as red text under the field.
                ReferralClaimField(onClaimed = { message ->
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                })
            }
        }

        OutlinedButton(onClick = onOpenWatchHistory, modifier = Modifier.fillMaxWidth()) {
            Text("Watch History", color = textPrimary)
        }
        OutlinedButton(onClick = onOpenMyList, modifier = Modifier.fillMaxWidth()) {
            Text("My List", color = textPrimary)
        }
    }
}

/**
 * Wraps each section in the same full-width card, with 16 dp corners, 16 dp inner padding and 6 dp
 * between children.
 */
@Composable
private fun AccountCard(content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = bgCard,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The content lambda is a plain composable rather than a ColumnScope extension, so
            // callers get vertical stacking but cannot use Column-only modifiers such as weight.
            content()
        }
    }
}
