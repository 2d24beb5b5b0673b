/*
 * Report categories, each pairing the reason value sent to the API with a Chinese label.
 */
package com.bravovo.cloud

enum class ReportReason(val apiValue: String, val label: String) {
    SEXUAL("SEXUAL", "色情低俗"),
    VIOLENCE("VIOLENCE", "暴力血腥"),
    ILLEGAL("ILLEGAL", "违法违规"),
    HARASSMENT("HARASSMENT", "骚扰辱骂"),
    FRAUD("FRAUD", "广告诈骗"),
    COPYRIGHT("COPYRIGHT", "图片侵权"),
    UNUSABLE("UNUSABLE", "预设无法使用"),
    OTHER("OTHER", "其他"),
}
