/*
 * Holds one banner entry: an image, a color and two tip strings.
 */
package com.altafen.flashvpn.bean

data class BannerBean(var image: Int, var color: Int, var tip1: String, var tip2: String)
