/*
 * Binds dropOne to the given view model as a no-argument callback; each call reaches that
 * instance.
 */
package com.pelvevio.loitsio.ui.screens

import com.pelvevio.loitsio.viewmodel.RuneBlocksViewModel

fun runeBlocksPlayFieldDropOne(viewModel: RuneBlocksViewModel): () -> Unit = viewModel::dropOne
