/*
 * Shows the user's saved titles from MyListStore as a poster grid. onCreate builds the whole
 * layout in code and wires the adapter, and onResume fills the grid and reloads it after a
 * background sync. A long press removes a title, and a tap opens DetailActivity with the title's
 * fields passed as extras.
 */
package com.zalrevan.app.ui.profile

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.zalrevan.app.R
import com.zalrevan.app.adapter.ContentAdapter
import com.zalrevan.app.data.MyListStore
import com.zalrevan.app.model.Content
import com.zalrevan.app.ui.detail.DetailActivity
import com.zalrevan.app.util.MovieVersions
import com.zalrevan.app.util.SharedNavigation
import com.zalrevan.app.util.TvActivity

import kotlinx.coroutines.launch

class FavoritesActivity : TvActivity() {
    /**
     * Assigned in onCreate, which runs before onResume, so refresh can always touch it.
     */
    private lateinit var empty: TextView
    private lateinit var adapter: ContentAdapter
    private val store by lazy { MyListStore(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation=LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(12,8,20)); setPadding(16,16,16,16)
            addView(AppCompatButton(context).apply {
                text="‹  Minha Lista"; isAllCaps=false; textSize=18f; setTextColor(Color.WHITE); setBackgroundResource(R.drawable.bg_account_action); setOnClickListener{ finish() }
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            empty=TextView(context).apply { text="Seus filmes e séries favoritos aparecerão aqui. Abra um título e toque em Adicionar aos favoritos."; textSize=17f; setTextColor(Color.WHITE); setPadding(24,32,24,32) }
            addView(empty)
            // A long press deletes from the store and then reloads everything, so the grid always
            // mirrors the store rather than a locally edited list.
            adapter=ContentAdapter(onClick=::open, onLongClick={ store.remove(it); refresh() })
            // Column count is the screen width in dp divided by 150, clamped to 2..6. For example,
            // 960dp gives 6, 600dp gives 4 and 280dp gives 1, raised to 2. Height 0 with weight 1
            // lets the grid fill the space left below the button and the text.
            addView(RecyclerView(context).apply { layoutManager=GridLayoutManager(context,(resources.configuration.screenWidthDp/150).coerceIn(2,6)); adapter=this@FavoritesActivity.adapter }, (LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)))
        })
        SharedNavigation.attach(this, R.id.nav_my_list)
    }
    /** Show the stored list at once, then refresh it again after syncing; a failed sync shows a notice. */
    override fun onResume() {
        super.onResume(); refresh()
        lifecycleScope.launch {
            // The second refresh runs whatever syncNow returns, so a partial or failed sync still
            // shows the stored state.
            val synced=store.syncNow()
            refresh()
            if (!synced) Toast.makeText(this@FavoritesActivity,"Exibindo sua lista salva. A sincronização será tentada novamente ao abrir a lista.",Toast.LENGTH_LONG).show()
        }
    }
    /** Reloads the stored list and shows the empty-state text when it has no items. */
    private fun refresh(){ val items=store.getAll(); adapter.submitList(items); empty.visibility=if(items.isEmpty())View.VISIBLE else View.GONE }
    /**
     * A null tmdbId is sent as -1, and the movie versions travel as a single JSON string.
     */
    private fun open(c: Content){ startActivity(Intent(this, DetailActivity::class.java).apply { putExtra("content_id",c.id); putExtra("content_type",c.type.name); putExtra("content_title",c.title); putExtra("content_description",c.description); putExtra("content_year",c.displayYear); putExtra("content_rating",c.rating); putExtra("content_poster",c.posterUrl); putExtra("content_banner",c.bannerUrl); putExtra("content_category_name", c.categoryName); putExtra("content_tmdb_id", c.tmdbId ?: -1); putExtra("movie_versions", Gson().toJson(MovieVersions.compactMembers(c))) }) }
}
