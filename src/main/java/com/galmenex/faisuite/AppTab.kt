package com.galmenex.faisuite

/**
 * The bottom bar's tabs; Controls is the one FaiSuiteAppContent falls through to.
 */
enum class AppTab { Chat, Monitoring, Scheduler, Controls }
