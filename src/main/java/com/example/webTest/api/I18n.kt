package com.example.webTest.api

/**
 * 국제화에 대한 정보
 */
data class I18n(
    val rendererFormattedStrings: Map<String, String>? = null,// 국제화된 텍스트 목록
)
