package com.altafen.flashvpn.utils

import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response

/**
 * Reports what the user does (open, sellpage, click_buy, buy_success) to the statistics address.
 */
object ActionHelper {
    /**
     * This is a var so that tests can point reports at a local server.
     */
    var actionUrl = "http://stats-host.example/flashvpn/action"

    fun doAction(action: String) {
        // A report that fails is dropped.
        OkGo.get<String>(actionUrl).params("action", action).execute(object : StringCallback() {
            // Only success is handled, and the response body is not read.
            override fun onSuccess(response: Response<String>?) {
            }
        })
    }
}
