package com.bellavia.ring.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the doctor patient list screen.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsDoctorPatientListScreenKt {
    /**
     * Each property wraps its lambda once, so every composition reuses one instance instead of
     * allocating a new one. The false argument marks it untracked, which suits bodies that capture
     * no changing values.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1682609080,
        false,
        DoctorPatientListLambda1
    ) as Function2<Composer, Int, Unit>

    /**
     * Property numbers don't match lambda numbers: lambda_2 wraps DoctorPatientListLambda4, so
     * find the body by the referenced value.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1534351160,
        false,
        DoctorPatientListLambda4
    ) as Function2<Composer, Int, Unit>

    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(
        80025879,
        false,
        DoctorPatientListLambda5
    ) as Function2<Composer, Int, Unit>

    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1821409244,
        false,
        DoctorPatientListLambda6
    ) as Function2<Composer, Int, Unit>

    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(
        304282665,
        false,
        DoctorPatientListLambda7
    ) as Function2<Composer, Int, Unit>

    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1893580007,
        false,
        DoctorPatientListLambda8
    ) as Function2<Composer, Int, Unit>

    /**
     * Function3 entries take a RowScope receiver and fit only RowScope content slots. Function2
     * entries take just the Composer and the changed-flags Int.
     */
    internal val lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1855630775,
        false,
        DoctorPatientListLambda9
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1638392053,
        false,
        DoctorPatientListLambda10
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1565374866,
        false,
        DoctorPatientListLambda11
    ) as Function2<Composer, Int, Unit>

    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        2114195460,
        false,
        DoctorPatientListLambda2
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -328703674,
        false,
        DoctorPatientListLambda3
    ) as Function3<RowScope, Composer, Int, Unit>
}
