package ru.dratalia.vpn.core.util

/**
 * Чистая логика проверки серверов и таймера авто-выбора (без Android).
 */
object ServerCheckPolicy {

    /** Окно возобновления проверки: 30 минут. */
    const val RESUME_WINDOW_MS: Long = 30L * 60 * 1000

    /**
     * Порядок обхода: сначала ноды, работавшие ранее, внутри каждой группы —
     * предпочтительные; в остальном исходный порядок сохраняется.
     */
    fun <T> probeOrder(
        items: List<T>,
        workedBefore: (T) -> Boolean,
        preferred: (T) -> Boolean,
    ): List<T> = items.sortedByDescending { (if (workedBefore(it)) 2 else 0) + (if (preferred(it)) 1 else 0) }

    /**
     * Грубая оценка оставшихся секунд по скорости уже проверенных: null пока нечего измерять.
     */
    fun etaSeconds(elapsedMs: Long, done: Int, total: Int): Int? = when {
        // Null before anything is done, and 0 once done reaches total. Example: 4000 ms for 2 of
        // 10 gives 2000 ms × 8 = 16 s.
        done <= 0 || total <= done -> if (done <= 0) null else 0
        else -> ((elapsedMs / done) * (total - done) / 1000).toInt()
    }

    /**
     * Русское склонение «N серверов».
     */
    fun serversRu(n: Int): String {
        // 11–14 are checked first so they take "серверов": 11 → "11 серверов", 21 → "21 сервер",
        // 23 → "23 сервера".
        val mod100 = n % 100
        val mod10 = n % 10
        val noun = when {
            mod100 in 11..14 -> "серверов"
            mod10 == 1 -> "сервер"
            mod10 in 2..4 -> "сервера"
            else -> "серверов"
        }
        return "$n $noun"
    }

    /**
     * Пул для авто-подключения используется только при авто-выборе региона,
     * нативной доставке и когда это не проверка одной ноды.
     */
    fun usePooledAutoConfig(
        usesAutoRegion: Boolean,
        nativeDelivery: Boolean,
        probeSingleNode: Boolean,
    ): Boolean = usesAutoRegion && nativeDelivery && !probeSingleNode
}
