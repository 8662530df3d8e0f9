package com.sylelio.koubo.ui

/**
 * 详情面板左侧那条色带的语义色。
 */
enum class DetailTone { Run, Fail }
