package com.example.webTest.api

/**
 * 점검 환경에 대한 정보
 */
data class Environment(
    val networkUserAgent: String? = null,
    val hostUserAgent: String? = null,
    val benchmarkIndex: Double? = null,// 브라우저 성능을 측정하는 벤치마크 지수
    val credits: Credits? = null,
)
