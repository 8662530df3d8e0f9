package com.sylelio.koubo.demo

/**
 * 当前项目的"生成工作区":
 * Script × Portrait × Scene 的选择 + 导演参数(pipeline / 主体 / 世界 / 镜头语义)。
 */
data class ProduceDraft(
    val portraitId: String = "",     // 主体人物 ref id
    val sceneId: String = "",        // 环境底板 ref id
    val sceneKind: String = "background",    // 场景类型,默认 "background"
    val gameGenre: String = "news",          // 题材,默认 "news"
    val worldId: String = "bright_cafe",     // 世界预设 id
    val sceneBrief: String = "",             // 每镜头:环境 + 身体意图
    val cameraPrompt: String = "",           // 每镜头:导演语义(机位/合焦/转场偏好)
    val cameraMode: String = "static",       // 机位模式,默认 "static"
    val transition: String = "hard",         // 转场方式,默认 "hard"
    val spaceFramePortraitId: String = "",   // 空间帧主体 ref id
    val pipeline: String = "scene_still",    // 展示链 id,默认 "scene_still"
    val maxStep: Int = 1,                    // 一个 scene 最大可放的 stage 数
)
