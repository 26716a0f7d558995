/*
 * Response wrapper holding one AppWallData payload with a message string and an integer status.
 */
package com.bratalia.appwall.bean

data class AppWallBean(
    val data: AppWallData,
    val msg: String,
    val status: Int
)
