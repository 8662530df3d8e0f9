/*
 * Holds a fixed, in-memory catalog of twelve studio backdrops and answers lookups against it by id
 * or by genre. Draft classification goes through isVirtualStudio, and isWorld and pipelineFor both
 * reuse it, so a draft's worldId and sceneKind decide whether it counts as a virtual studio and
 * which pipeline name it gets. buildBrief turns a matched world, or the first studio as a
 * fallback, into a fixed prompt text. Nothing here is mutable, so the calls need no particular
 * order.
 */
package com.sylelio.koubo.demo

/**
 * 世界包硬编码注册（无 3D 场景）。
 */
object WorldPacks {

    /** 世界 = 一个可选场景（当前仅演播厅类）。 */
    data class World(
        val id: String,
        val label: String,
        val kind: String = "background",
        /** 场景类型 id，可供 findByGenre 查找。 */
        val genre: String,
        val place: String,
        val sub: String,
        /** 推荐机位（当前均为固定机位 static）。 */
        val recommendedCamera: String,
        val cameraSubject: String,
        val badge: String = "景",
        val artColors: List<Long>,
        /** 演播厅预览图路径（studios/{id}/plate.jpg） */
        val previewAsset: String = "",
    )

    /**
     * Order matters because CLASSIC takes the first entry and find and findByGenre return the
     * first match. No entry overrides kind, so every one keeps "background". Ids are distinct, and
     * so are genres, across the list. Some ids, such as "grassland", equal their own world's
     * genre, so an id lookup and a genre lookup still land on the same world.
     */
    val studios: List<World> = listOf(
        World(
            id = "bright_cafe",
            label = "明亮咖啡馆",
            genre = "cafe",
            place = "明亮现代精品咖啡馆，对称落地窗与大理石吧台",
            sub = "通透 · 大理石",
            recommendedCamera = "static",
            cameraSubject = "人物坐在明亮咖啡馆吧台后对着镜头说话",
            artColors = listOf(0xFFF5F5F0, 0xFFE8E0D5, 0xFFC9B896),
            previewAsset = "studios/bright_cafe/plate.jpg",
        ),
        World(
            id = "bright_library",
            label = "明亮图书馆",
            genre = "library",
            place = "明亮现代图书馆，对称浅木书架与中央走道",
            sub = "学术 · 浅木",
            recommendedCamera = "static",
            cameraSubject = "人物坐在明亮图书馆阅读桌后对着镜头说话",
            artColors = listOf(0xFFFAF8F3, 0xFFE8DCC4, 0xFFB89968),
            previewAsset = "studios/bright_library/plate.jpg",
        ),
        World(
            id = "bright_studio",
            label = "明亮工作室",
            genre = "studio",
            place = "明亮极简工作室，纯白墙与对称落地窗",
            sub = "极简 · 广告感",
            recommendedCamera = "static",
            cameraSubject = "人物坐在明亮工作室白色沙发前对着镜头说话",
            artColors = listOf(0xFFFFFFFF, 0xFFF0F0F0, 0xFFD4AF37),
            previewAsset = "studios/bright_studio/plate.jpg",
        ),
        World(
            id = "bright_office",
            label = "明亮办公室",
            genre = "office",
            place = "明亮现代开放办公室，对称玻璃幕墙与城市天际线",
            sub = "商务 · 开阔",
            recommendedCamera = "static",
            cameraSubject = "人物坐在明亮办公室办公桌后对着镜头说话",
            artColors = listOf(0xFFF8FAFC, 0xFFE2E8F0, 0xFF7DD3FC),
            previewAsset = "studios/bright_office/plate.jpg",
        ),
        World(
            id = "sky_garden",
            label = "空中花园",
            genre = "garden",
            place = "明亮空中花园，对称绿植墙与石板路径",
            sub = "自然 · 清新",
            recommendedCamera = "static",
            cameraSubject = "人物站在空中花园石板路径中央对着镜头说话",
            artColors = listOf(0xFFDCFCE7, 0xFF86EFAC, 0xFF3B82F6),
            previewAsset = "studios/sky_garden/plate.jpg",
        ),
        World(
            id = "coast_view",
            label = "海岸观景台",
            genre = "coast",
            place = "明亮海岸观景台，开阔海景至地平线",
            sub = "开阔 · 大气",
            recommendedCamera = "static",
            cameraSubject = "人物站在海岸观景台石栏杆前对着镜头说话",
            artColors = listOf(0xFFDBEAFE, 0xFF7DD3FC, 0xFF0284C7),
            previewAsset = "studios/coast_view/plate.jpg",
        ),
        World(
            id = "city_plaza",
            label = "城市广场",
            genre = "plaza",
            place = "明亮现代城市广场，中央喷泉与对称建筑群",
            sub = "都市 · 大气",
            recommendedCamera = "static",
            cameraSubject = "人物站在城市广场中央对着镜头说话",
            artColors = listOf(0xFFF1F5F9, 0xFFCBD5E1, 0xFF64748B),
            previewAsset = "studios/city_plaza/plate.jpg",
        ),
        World(
            id = "sky_rooftop",
            label = "屋顶露台",
            genre = "rooftop",
            place = "明亮现代屋顶露台，城市天际线与蓝天白云",
            sub = "通透 · 开阔",
            recommendedCamera = "static",
            cameraSubject = "人物站在屋顶露台中央对着镜头说话",
            artColors = listOf(0xFFF8FAFC, 0xFFE2E8F0, 0xFF0EA5E9),
            previewAsset = "studios/sky_rooftop/plate.jpg",
        ),
        World(
            id = "snow_mountain",
            label = "雪山观景",
            genre = "mountain",
            place = "明亮雪山观景，雄伟雪山与白雪皑皑",
            sub = "壮丽 · 大气",
            recommendedCamera = "static",
            cameraSubject = "人物站在雪山前草甸上对着镜头说话",
            artColors = listOf(0xFFF0F9FF, 0xFFE0F2FE, 0xFF7DD3FC),
            previewAsset = "studios/snow_mountain/plate.jpg",
        ),
        World(
            id = "grassland",
            label = "辽阔草原",
            genre = "grassland",
            place = "明亮辽阔草原，草原延伸至地平线与连绵丘陵",
            sub = "壮丽 · 开阔",
            recommendedCamera = "static",
            cameraSubject = "人物站在草原中央对着镜头说话",
            artColors = listOf(0xFFDBEAFE, 0xFF86EFAC, 0xFF16A34A),
            previewAsset = "studios/grassland/plate.jpg",
        ),
        World(
            id = "farmland",
            label = "金色农田",
            genre = "farmland",
            place = "明亮金色农田，麦田延伸至地平线与远处农舍",
            sub = "丰收 · 大气",
            recommendedCamera = "static",
            cameraSubject = "人物站在金色农田田垄前对着镜头说话",
            artColors = listOf(0xFFFEF3C7, 0xFFFBBF24, 0xFF92400E),
            previewAsset = "studios/farmland/plate.jpg",
        ),
        World(
            id = "orchard",
            label = "丰收果园",
            genre = "orchard",
            place = "明亮丰收果园，果树行列对称纵深与果实累累",
            sub = "自然 · 清新",
            recommendedCamera = "static",
            cameraSubject = "人物站在果园果树行列中央对着镜头说话",
            artColors = listOf(0xFFFEF9C3, 0xFF84CC16, 0xFF15803D),
            previewAsset = "studios/orchard/plate.jpg",
        ),
    )

    /** 空间化 3D 场景（当前为空） */
    val space3d: List<World> = emptyList()

    /**
     * Only studios are exposed for lookup; space3d is not part of it, so find and findByGenre
     * never see its entries.
     */
    val all: List<World> = studios

    /**
     * A getter evaluated on each access. studios is non-empty, so first() does not throw, and it
     * currently resolves to bright_cafe.
     */
    val CLASSIC: World get() = studios.first()

    /**
     * Exact, case-sensitive match with no trimming, unlike isUserBackgroundId. Returns null when
     * nothing matches.
     */
    fun find(id: String): World? = all.firstOrNull { it.id == id }

    /** 按场景类型 id 命中场景 */
    fun findByGenre(genre: String): World? = all.firstOrNull { it.genre == genre }

    /** 系统扩展背景：id 形如 bg_* */
    fun isUserBackgroundId(id: String): Boolean = id.trim().startsWith("bg_")

    /** 虚拟 AI 演播：系统预置或扩展上传背景 */
    fun isVirtualStudio(draft: ProduceDraft): Boolean {
        // The prefix check runs first, so a bg_ id is accepted even though find would return null
        // for it.
        if (isUserBackgroundId(draft.worldId)) return true
        val w = find(draft.worldId)
        // Every catalog entry has kind "background", so any worldId found in studios yields true.
        // An unknown id without the bg_ prefix is true only when sceneKind itself is "background"
        // or "virtual_studio".
        return draft.sceneKind == "background" ||
            draft.sceneKind == "virtual_studio" ||
            w?.kind == "background" ||
            w?.kind == "virtual_studio"
    }

    /**
     * Matches by worldId alone; sceneKind plays no part.
     */
    fun isClassic(draft: ProduceDraft) = draft.worldId == CLASSIC.id

    /** 虚拟演播 / 立绘共用世界包 */
    fun isWorld(draft: ProduceDraft): Boolean = isVirtualStudio(draft)

    /**
     * Example: worldId "orchard" is found with kind "background", so this returns "scene_still".
     */
    fun pipelineFor(draft: ProduceDraft): String =
        if (isVirtualStudio(draft)) "scene_still" else ""

    /**
     * 静态机位 prompt（虚拟演播）；未命中 id / genre 时回退到 CLASSIC
     */
    fun buildBrief(worldOrGenreId: String): String {
        // Tries the id first, then the genre, and then falls back to CLASSIC, so w is never null.
        // Example: "library" matches no id but is the genre of bright_library. "xyz" matches
        // neither, so the result is the bright_cafe brief.
        val w = find(worldOrGenreId) ?: findByGenre(worldOrGenreId) ?: CLASSIC
        // Only label and place vary between worlds; the remaining sentences are identical for
        // every world.
        return "【锁定场景】${w.label}：${w.place}。" +
            "【人物与场景关系】正面半身口播；人物置于该场景中景口播位并与空间互动；" +
            "光影服装匹配场景；面部与参考图绝对一致；禁止绿幕与随机换景换装。"
    }

    /**
     * With the current list, this gives the same text as buildBrief("bright_cafe").
     */
    fun classicBrief(): String = buildBrief(CLASSIC.id)

    /**
     * Always false, whatever the draft, which is consistent with space3d being empty.
     */
    fun isSpace3d(draft: ProduceDraft): Boolean = false
}
