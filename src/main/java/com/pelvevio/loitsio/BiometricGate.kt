/*
 * Decides whether MainActivity may proceed by reading the lock preference from MainState and the
 * activity's isAuthenticated flag, and shows a biometric prompt only when both call for it.
 */
package com.pelvevio.loitsio

import android.widget.Toast

import androidx.compose.runtime.State

import com.pelvevio.loitsio.util.security.BiometricHelper
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * Prompts for biometric authentication when the lock preference is enabled.
 */
fun MainActivity.checkBiometricAuth(state: State<MainState>) {
    val isBiometricLockEnabled = state.value.isBiometricLockEnabled
    // When the lock is on and isAuthenticated is already true, neither branch runs, so a repeated
    // call does not show a second prompt.
    if (isBiometricLockEnabled && !isAuthenticated) {
        BiometricHelper.showBiometricPrompt(
            activity = this,
            onSuccess = {
                isAuthenticated = true
            },
            onError = { error ->
                Toast.makeText(this, "Auth Error: $error", Toast.LENGTH_SHORT).show()
                finishAndRemoveTask()
            },
        )
    } else if (!isBiometricLockEnabled) {
        isAuthenticated = true
    }
}
