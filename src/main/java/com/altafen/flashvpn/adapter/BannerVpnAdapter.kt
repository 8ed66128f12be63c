/*
 * Binds a list of BannerBean items to carousel slides. Each slide inflates item_banner, then gets
 * the item's image and two text lines, with both lines colored by the item's color.
 */
package com.altafen.flashvpn.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.altafen.flashvpn.R
import com.altafen.flashvpn.bean.BannerBean
import com.youth.banner.adapter.BannerAdapter

class BannerVpnAdapter(var context: Context, bannerList: List<BannerBean>) :
    BannerAdapter<BannerBean, BannerVpnAdapter.BannerViewHolder>(bannerList) {

    /**
     * The layout is inflated with no parent, so its params are set here; otherwise the slide would
     * not fill the banner.
     */
    override fun onCreateHolder(parent: ViewGroup?, viewType: Int): BannerViewHolder {
        val view: View = View.inflate(context, R.layout.item_banner, null)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return BannerViewHolder(view)
    }

    override fun onBindView(
        holder: BannerViewHolder?,
        data: BannerBean?,
        position: Int,
        size: Int
    ) {
        // A null item leaves the holder showing whatever it was last bound to.
        data ?: return
        holder?.ivBanner?.setImageResource(data.image)
        holder?.tvTip1?.text = data.tip1
        holder?.tvTip2?.text = data.tip2
        // The color is applied as a color value, not as a resource id.
        holder?.tvTip1?.setTextColor(data.color)
        holder?.tvTip2?.setTextColor(data.color)
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per holder, so binding doesn't search the layout again.
         */
        var ivBanner: ImageView = view.findViewById(R.id.iv_banner)
        var tvTip1: TextView = view.findViewById(R.id.tv_tip1)
        var tvTip2: TextView = view.findViewById(R.id.tv_tip2)
    }
}
