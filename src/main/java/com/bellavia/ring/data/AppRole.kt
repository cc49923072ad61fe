/*
 * Two roles the code distinguishes: an ordinary user and a doctor.
 */
package com.bellavia.ring.data

enum class AppRole { USER, DOCTOR }
