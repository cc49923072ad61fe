/*
 * Wraps each label, badge and icon lambda from this package in a ComposableLambda that is created
 * once, when the object is first accessed, so every read returns the same instance. Each entry
 * passes a fixed integer key, a false tracked flag and its block to composableLambdaInstance. The
 * result is then cast to the raw function shape a caller invokes with a Composer. That shape is a
 * Composer plus an Int of change flags, with a leading RowScope for the row-scoped labels.
 */
package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the doctor patient list screen.
@Suppress("UNCHECKED_CAST")
internal object DoctorPatientListSharedLambdas {
    /**
     * Zero-argument composables take this Function2 shape: the current Composer first, then an Int
     * of change flags.
     */
    internal val listTitle: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1682609080,
        false,
        doctorListTitle
    ) as Function2<Composer, Int, Unit>

    /**
     * At runtime the cast checks only the raw Function2 type, which is why the object suppresses
     * UNCHECKED_CAST. The type arguments must be kept in line with the wrapped lambda's receiver
     * by hand.
     */
    internal val searchPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1534351160,
        false,
        patientSearchPlaceholder
    ) as Function2<Composer, Int, Unit>

    internal val searchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        80025879,
        false,
        patientSearchIcon
    ) as Function2<Composer, Int, Unit>

    internal val clearSearchIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1821409244,
        false,
        clearPatientSearchIcon
    ) as Function2<Composer, Int, Unit>

    internal val replyPlaceholder: Function2<Composer, Int, Unit> = composableLambdaInstance(
        304282665,
        false,
        patientReplyPlaceholder
    ) as Function2<Composer, Int, Unit>

    /**
     * This wraps the 10sp badge padded 5dp by 1dp and colored from the theme.
     */
    internal val openBadge: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1893580007,
        false,
        openConsultationBadge
    ) as Function2<Composer, Int, Unit>

    /**
     * Row-scoped labels use Function3 instead, with the RowScope receiver first, then the Composer
     * and the flags Int.
     */
    internal val contractReject: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1855630775,
        false,
        contractRejectLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val contractConfirm: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1638392053,
        false,
        confirmContractLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Like openBadge, this wraps a 10sp padded badge, but its color is a literal value instead of
     * a theme token.
     */
    internal val pendingBadge: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1565374866,
        false,
        pendingRequestBadge
    ) as Function2<Composer, Int, Unit>

    internal val appointmentReject: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2114195460,
        false,
        appointmentRejectLabel
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * It pairs with appointmentReject, and both take the RowScope shape.
     */
    internal val appointmentAccept: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -328703674,
        false,
        acceptAppointmentLabel
    ) as Function3<RowScope, Composer, Int, Unit>
}
