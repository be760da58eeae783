package com.pelvevio.loitsio.ui.components

import kotlin.random.Random

/**
 * Internal class representing a single particle with a random direction.
 * @property delay A random delay before the particle starts its animation sequence.
 */
internal class Particle {
    /**
     * Each component lies in [-1, 1); delay lies in [0, 1).
     */
    val vectorX = Random.nextFloat() * 2 - 1
    val vectorY = Random.nextFloat() * 2 - 1
    val delay = Random.nextFloat()
}
