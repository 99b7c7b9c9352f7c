package com.telrolin.pos

/**
 * PrintIp keeps one of these and calls nothing on it, so it declares no member.
 */
class ConvertBitmap
