package com.bellavia.ring.data.network

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Keep this the only DataStore on "bellavia_auth"; two active instances throw.
 */
internal val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "bellavia_auth")
