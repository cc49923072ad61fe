package com.bellavia.ring.sdk

import com.bellavia.ring.data.RingState
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector used by [RingSDK.initialize] to mirror connection status
 * updates into [RingState].
 */
internal object ConnectionStatusCollector : FlowCollector<RingConnectionStatus> {
    override suspend fun emit(value: RingConnectionStatus) {
        // Each status overwrites the last one; only the latest is kept.
        RingState.connectionStatus.value = value
    }
}
