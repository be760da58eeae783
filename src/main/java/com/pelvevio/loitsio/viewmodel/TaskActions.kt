package com.pelvevio.loitsio.viewmodel

/**
 * Flat gem count per task. It is private, so only this file reads it.
 */
private const val GEMS_PER_TASK = 1
