package com.pelvevio.loitsio.calculator

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * Hosts the calculator overlay inside a padded box, backed by a fresh view model
 * and a default [MainState].
 */
@Composable
fun CalculatorOverlayHost() {
    // Only the view model is remembered, so calculator state survives recomposition, while
    // MainState() is rebuilt with defaults each time.
    Box(
        modifier = Modifier
            .padding(16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        val calcViewModel = remember { CalculatorViewModel() }
        val dummyState = MainState()

        CalculatorOverlay(
            calcViewModel,
            dummyState,
            {}
        )
    }
}
