package com.galmenex.faisuite

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the cached composable lambda instance used by VisualEvidenceActivity.
internal object `ComposableSingletons$VisualEvidenceActivityKt` {
    /**
     * Built once and reused; the unchecked cast exposes it as a plain (Composer?, Int) -> Unit
     * function.
     */
    @Suppress("LambdaName", "UNCHECKED_CAST")
    val lambda_1: Function2<Composer?, Int, Unit> =
        composableLambdaInstance(
            2091791241,
            false,
            `ComposableSingletons$VisualEvidenceActivityKt$1`
        ) as Function2<Composer?, Int, Unit>
}

/**
 * The body of lambda_1: the sample scheduler screen in the app's theme.
 */
internal object `ComposableSingletons$VisualEvidenceActivityKt$1` : Function2<Composer?, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    private val content = @Composable { FaiSuiteTheme { SchedulerScreen(sampleTasks(), false, "") } } as Function2<Composer?, Int, Unit>

    override fun invoke(composer: Composer?, changed: Int) = content(composer, changed)
}
