/*
 * Holds the route strings used for navigation, plus a builder for the generate route and the set
 * of main-tab routes.
 */
package com.sylelio.koubo.ui.nav

/**
 * 路由名常量。
 */
object Routes {
    const val Setup = "setup"
    const val Produce = "produce"
    const val Jobs = "jobs"
    const val Generate = "generate?jobId={jobId}"
    const val Me = "me"

    const val Assets = "settings/assets"
    const val PortraitManage = "settings/portrait-manage"
    const val VoiceManage = "settings/voice-manage"
    const val Invite = "settings/invite"
    const val Onboarding = "onboarding"
    const val Login = "login"
    const val Profile = "settings/profile"
    const val About = "settings/about"
    const val Version = "settings/version"

    /** 生成页路由，jobId 为 null 时参数留空。 */
    fun generate(jobId: String?): String = "generate?jobId=${jobId ?: ""}"

    /**
     * These are the same three routes whose order drives the slide direction in
     * KouboNavTransitions.
     */
    val mainTabs = setOf(Produce, Jobs, Me)
}
