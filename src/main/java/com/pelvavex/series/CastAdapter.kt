/*
 * Fills the info dialog's cast row with one inflated actor tile per CastMember. Each tile shows
 * the name as text and a portrait loaded by Glide from TMDB's image host. It falls back to the
 * series icon when there is no path or the load fails.
 */
package com.pelvavex.series

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pelvavex.R

/** The info dialog's cast row: each actor's TMDB portrait and name. */
class CastAdapter(private val context: Context, private val cast: List<CastMember>) : RecyclerView.Adapter<CastAdapter.ViewHolder>() {
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imgProfile: ImageView = itemView.findViewById(R.id.img_actor_profile)
        val tvName: TextView = itemView.findViewById(R.id.tv_actor_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_movie_actor, parent, false))

    override fun getItemCount() = cast.size

    /**
     * A recycled holder may still have a Glide request for the previous actor, so the empty-path
     * case clears it before setting the icon. Otherwise the new load replaces the old one.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val member = cast[position]
        holder.tvName.text = member.name
        if (member.profilePath.isNullOrEmpty()) { Glide.with(context).clear(holder.imgProfile); holder.imgProfile.setImageResource(R.drawable.a_ic_series) }
        else Glide.with(context).load("https://image.tmdb.org/t/p/w185${member.profilePath}").error(R.drawable.a_ic_series).into(holder.imgProfile)
    }
}
