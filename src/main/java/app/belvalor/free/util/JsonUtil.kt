/*
 * Turns a JSON text's "response.items" array into Music objects, copying each item's artist, title
 * and url strings in array order.
 */
package app.belvalor.free.util

import app.belvalor.free.models.Music
import org.json.JSONArray
import org.json.JSONObject

class JsonUtil {

    companion object {

        fun getMusics(txt : String) : List<Music> {
            var jsonObject = JSONObject(txt).getJSONObject("response")
            var musicJsonArray: JSONArray

            musicJsonArray = jsonObject.getJSONArray("items")

            var musics = mutableListOf<Music>()

            for (i in 0 until musicJsonArray.length()) {
                var music = Music()
                // A non-object item or a missing key throws, aborting the whole list rather than
                // skipping that entry.
                var musicObj = musicJsonArray.get(i) as JSONObject
                music.artista = musicObj.getString("artist")
                music.titulo = musicObj.getString("title")
                music.link = musicObj.getString("url")
                musics.add(music)
            }

            return musics

        }

    }

}
