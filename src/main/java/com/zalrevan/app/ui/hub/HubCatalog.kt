/*
 * The content hubs of the navigation drawer, in their canonical order. Each key is also the hub
 * scope the screen API and the search understand. "religious" is listed like the others, but
 * MainActivity opens it as an editorial section rather than as a hub screen.
 */
package com.zalrevan.app.ui.hub

object HubCatalog {
    data class HubSpec(val key: String, val title: String, val subtitle: String)

    val drawerItems: List<HubSpec> = listOf(
        HubSpec("live", "Canais ao vivo", "TV aberta, esportes, notícias e mais"),
        HubSpec("movies", "Filmes", "Lançamentos, clássicos e coleções"),
        HubSpec("series", "Séries", "Temporadas completas para maratonar"),
        HubSpec("kids", "Infantil", "Desenhos e filmes para a criançada"),
        HubSpec("sports", "Esportes", "Jogos, campeonatos e canais esportivos"),
        HubSpec("religious", "Religiosos", "Filmes, séries e canais de fé"),
    )

    /** Exact key match; an unknown key gives null. */
    fun spec(key: String): HubSpec? = drawerItems.firstOrNull { it.key == key }
}
