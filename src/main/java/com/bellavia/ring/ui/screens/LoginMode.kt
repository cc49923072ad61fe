/*
 * Module-internal choice between exactly two login modes: SMS or PASSWORD.
 */
package com.bellavia.ring.ui.screens

internal enum class LoginMode {
  SMS,
  PASSWORD
}
