package com.example.webTest.api

import com.squareup.moshi.Json

/**
 * Lighthouse 실행 결과에 대한 상세 정보
 */
data class LighthouseResult(
    val requestedUrl: String? = null, // 요청한 URL
    val finalUrl: String? = null, // 실제 도달한 마지막 URL (리디렉션 고려)
    val fetchTime: String? = null, // Lighthouse 실행 시각
    val userAgent: String? = null, // 사용된 Chrome 브라우저의 User Agent
    val lighthouseVersion: String? = null, // 사용된 Lighthouse 버전
    @Json(name = "analysisUTCTimestamp") val analysisUTCTimestamp: String? = null, // 성능 분석 시각
    val categories: Categories? = null, // 성능, 접근성, 최적화 등 카테고리 점수 정보

    val audits: Map<String, Audit>? = null, // 개별 감사 항목

    val configSettings: ConfigSettings? = null, // 설정 정보

    val environment: Environment? = null, // 점검 환경 관련 정보

    val i18n: I18n? = null, // 국제화에 관한 정보
    val timing: Timing? = null, // 시간

    val stackPacks: List<StackPack>? = null, // 기술 스택에 대한 정보
)
