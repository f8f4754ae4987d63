/*
 * Picks one top-level screen from the model's state, then draws a launch splash and a
 * navigation-bar gradient over it. The model is provided through LocalModel for every screen
 * below. The visible catalog is recomputed only when the raw catalog or its hidden set changes.
 * Branch order matters: loading comes first, then a missing catalog, then the non-TV profile
 * chooser, then the TV shell, and finally the tablet or phone shell.
 */
package fr.fenlaria.playmore.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import fr.fenlaria.playmore.ui.pad.PadShell
import fr.fenlaria.playmore.ui.tv.TvScale
import fr.fenlaria.playmore.ui.tv.TvShell

/** Root composable: loading / add-source / profile / phone-shell / TV-shell. */
internal class PlaymoreAppContent(private val model: AppModel) {

    @Composable
    operator fun invoke() {
        Surface(Modifier.fillMaxSize(), color = Pm.black) {
            // Every screen composed below can read the same model through LocalModel without it
            // being passed down.
            CompositionLocalProvider(LocalModel provides model) {
                // Visible catalog, memoized across recompositions and recomputed
                // when the catalog or its hidden set changes.
                val rawCatalog = model.catalog
                // This is recomputed on every recomposition but serves only as a remember key, so
                // a change in the hidden set forces visible to run again; it is null when there is
                // no catalog.
                val hidden = rawCatalog?.let { model.hiddenNow(it) }
                val catalog = remember(rawCatalog, hidden) { rawCatalog?.let(model::visible) }
                // Saveable, so once the splash has been dismissed it stays gone after a
                // configuration change such as rotation.
                var showSplash by rememberSaveable { mutableStateOf(true) }

                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    when {
                        model.loading -> LoadingScreen(model)
                        // Reached only when not loading; without a visible catalog the user is
                        // asked to add a source.
                        catalog == null -> AddSourceScreen(model)
                        // TV never reaches the profile chooser here, even if needsProfileChoice is
                        // true.
                        !model.tv && model.needsProfileChoice -> {
                            // Profile choice uses regular metrics on tablets.
                            val configuration = LocalConfiguration.current
                            // Uses the smallest width, so the result does not flip on rotation; a
                            // 411dp phone gives false and an 800dp tablet gives true.
                            val isTablet = configuration.smallestScreenWidthDp >= 600
                            // On phones, whatever metrics are already provided are kept.
                            val metrics = if (isTablet) Metrics.regular else LocalMetrics.current
                            CompositionLocalProvider(LocalMetrics provides metrics) {
                                WhoIsWatching(model)
                            }
                        }
                        model.tv -> TvScale {
                            TvShell(model, catalog)
                        }
                        else -> {
                            val configuration = LocalConfiguration.current
                            val isTablet = configuration.smallestScreenWidthDp >= 600
                            if (isTablet) {
                                CompositionLocalProvider(LocalMetrics provides Metrics.regular) {
                                    PadShell(model, catalog)
                                }
                            } else {
                                MainShell(model, catalog)
                            }
                        }
                    }
                    // Declared after the `when` so it draws above every screen.
                    if (showSplash) {
                        // The splash is told whether loading has finished and whether this is TV;
                        // its callback removes it from composition for good.
                        LaunchAnimation(!model.loading, model.tv) { showSplash = false }
                    }
                    // Gradient behind the navigation bar; skipped on TV.
                    if (!model.tv) {
                        val navDock = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
                        val barHeight = navDock + 40.dp
                        // A 48dp inset gives an 88dp band; a zero inset draws no band at all.
                        if (navDock > 0.dp) Box(
                            Modifier
                                .align(Alignment.BottomCenter)
                                .fillMaxWidth()
                                .height(barHeight)
                                .background(
                                    Brush.verticalGradient(
                                        listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f), Color.Black.copy(alpha = 0.9f)),
                                    ),
                                ),
                        )
                    }
                }
            }
        }
    }
}
