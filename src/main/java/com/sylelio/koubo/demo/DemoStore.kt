package com.sylelio.koubo.demo

/**
 * Compile-time constant, so callers inline this text at build time.
 */
const val READ_SCRIPT = "你好，这里是小宇电台。今天用三十秒，和你分享一件值得关注的事。"
