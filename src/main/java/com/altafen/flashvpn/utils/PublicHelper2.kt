/*
 * Exposes isPurchased with no context, so it never opens SellActivity.
 */
package com.altafen.flashvpn.utils

class PublicHelper2 {
    companion object {
        fun isPurchased2(): Boolean {
            return isPurchased()
        }
    }
}
