package com.master.lui.oneblock.service

import java.io.Serializable

/**
 * Sent as the "item" extra of "message_progress" broadcasts. id is the download's fileName and
 * progress runs from 0 to 100, where 100 means the file is complete.
 */
class ProgressDownload(val id: String, val progress: Int) : Serializable
