/*
 * The two directions a chaos bar can be laid out in.
 */
package com.pelvevio.loitsio.ui.components

enum class ChaosBarOrientation { Vertical, Horizontal }
