/*
 * Binds startChallenge to the given view model as a no-argument callback; each call reaches that
 * instance.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel

fun runeBlocksStartChallenge(viewModel: RuneBlocksViewModel): () -> Unit = viewModel::startChallenge
