package uk.velvavan.XboxDVR.common

import androidx.core.content.FileProvider

/**
 * FileProvider sharing file between calling application
 */
class XboxDVRFileProvider : FileProvider()
