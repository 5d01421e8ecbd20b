/*
 * Hosts the app's Compose UI in one activity, using a single activity-scoped AppViewModel. Its
 * prefs and appearance flows drive the theme, the backdrop settings and the pane layout, all
 * wrapped around AppNav. The lifecycle callbacks report foreground, background and stop events to
 * the same view model.
 */
package com.daltedex.novel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.daltedex.novel.ui.AppBackdrop
import com.daltedex.novel.ui.AppNav
import com.daltedex.novel.ui.AppViewModel
import com.daltedex.novel.ui.ProvidePaneLayout
import com.daltedex.novel.ui.theme.LeziNovelTheme

class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so edge-to-edge drawing is set up before any content is
        // attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent {
            // Collecting both flows as state means any change to prefs or appearance recomposes
            // the theme and everything nested inside it.
            val prefs by vm.prefs.collectAsState()
            val appearance by vm.appearance.collectAsState()
            LeziNovelTheme(prefs = prefs, appearance = appearance) {
                AppBackdrop(
                    uri = appearance.backdropUri,
                    dim = appearance.backdropDim,
                    blur = appearance.backdropBlur,
                    feather = appearance.backdropFeather,
                ) {
                    ProvidePaneLayout(mode = appearance.layout, modifier = Modifier.fillMaxSize()) {
                        AppNav(vm = vm)
                    }
                }
            }
        }
    }

    override fun onResume() { super.onResume(); vm.appForeground() }
    override fun onPause()  { super.onPause();  vm.appBackground() }
    /**
     * When the activity leaves the screen, onPause runs first and then onStop, so appBackground is
     * called before flushNow.
     */
    override fun onStop()   { super.onStop();   vm.flushNow() }
}
