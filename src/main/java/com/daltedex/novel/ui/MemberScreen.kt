/*
 * Builds the member page as a full-screen column: a top bar with back, then a scrolling area
 * holding the account card, the privileges section and a sign-out card. The page keeps no state of
 * its own, so no, kind and tier go straight into the card. The only actions it raises are onBack
 * and onSignOut.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltedex.novel.ui.theme.Ink
import com.daltedex.novel.ui.theme.InkSoft
import com.daltedex.novel.ui.theme.PaperSink
import com.daltedex.novel.ui.theme.pageBackground

/** 会员页（member）：账号卡、「你享有的」权益清单和退出登录。 */
@Composable
fun MemberScreen(
    no: String,
    kind: String,
    tier: String,
    onBack: () -> Unit,
    onSignOut: () -> Unit,
) {
    // The background is applied before statusBarsPadding, so it fills the area under the status
    // bar while the content is pushed below it.
    Column(
        Modifier
            .fillMaxSize()
            .then(pageBackground(PaperSink))
            .statusBarsPadding(),
    ) {
        SettingsTopBar(onBack, "会员")
        // The bottom padding comes after verticalScroll, so the 40 dp is added to the end of the
        // scrolled content and not to the viewport.
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                .padding(bottom = 40.dp),
        ) {
            Box(Modifier.padding(horizontal = 16.dp)) {
                MemberCard(no, kind, tier, false, "", {})
            }
            ComposableSingletonsMemberScreenKt.privilegesSection(this)
            Spacer(Modifier.height(26.dp))
            CardBlock {
                CardPad {
                    // pressDim sits on the whole column, so tapping anywhere on the title or the
                    // text signs out.
                    Column(Modifier.fillMaxWidth().pressDim(onClick = onSignOut)) {
                        ComposableSingletonsMemberScreenKt.signOutTitle()
                        Spacer(Modifier.height(4.dp))
                        ComposableSingletonsMemberScreenKt.signOutText()
                    }
                }
            }
        }
    }
}

/** 权益清单的一条：标题 + 说明；[divide] 时上方加一条分隔线。 */
@Composable
internal fun Privilege(title: String, note: String, divide: Boolean = false) {
    // The divider is drawn above the item, so the first privilege in a list passes divide = false
    // to avoid a leading line.
    if (divide) CardDivider()
    CardPad {
        Text(title, color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(note, color = InkSoft, fontSize = 12.5.sp, lineHeight = 19.sp)
    }
}
