/*
 * Holds one track's id, link, title, artist and picture reference, and lets it cross Android
 * component boundaries as a Parcelable. writeToParcel and the Parcel constructor must write and
 * read the five strings in the same order (id, link, title, artist, picture), and the static
 * CREATOR is what the platform uses to rebuild instances. Sorting compares titles only.
 */
package app.belvalor.free.models;

import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Music implements Parcelable, Comparable<Music> {

    private String link;
    private String idMusic;
    private String titulo;
    /**
     * Starts as an empty string, and both the setter and the Parcel constructor reject null, so
     * artista is never null.
     */
    private String artista = "";
    private String foto;

    public final String getLink() {
        return link;
    }

    public final void setLink(String str) {
        link = str;
    }

    public final String getIdMusic() {
        return idMusic;
    }

    public final void setIdMusic(String str) {
        idMusic = str;
    }

    public final String getTitulo() {
        return titulo;
    }

    public final void setTitulo(String str) {
        titulo = str;
    }

    public final String getArtista() {
        return artista;
    }

    public final void setArtista(String artista) {
        Intrinsics.checkNotNullParameter(artista, "<set-?>");
        this.artista = artista;
    }

    public final String getFoto() {
        return foto;
    }

    public final void setFoto(String str) {
        foto = str;
    }

    public Music() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; swapping two reads would
     * silently put values into the wrong fields.
     */
    public Music(Parcel parcel) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        idMusic = parcel.readString();
        link = parcel.readString();
        titulo = parcel.readString();

        String _artista = parcel.readString();
        Intrinsics.checkNotNullExpressionValue(_artista, "parcel.readString()");
        artista = _artista;

        foto = parcel.readString();
    }

    /**
     * Orders by title with case-sensitive String.compareTo, so "Zeta" sorts before "alpha" ('Z' is
     * 90, 'a' is 97); a null title on either side throws NullPointerException.
     */
    public int compareTo(Music music) {
        Intrinsics.checkNotNullParameter(music, "music");
        String ownTitulo = titulo;
        if(ownTitulo == null) {
            Intrinsics.throwNpe();
        }

        String otherTitulo = music.titulo;
        if(otherTitulo == null) {
            Intrinsics.throwNpe();
        }

        return ownTitulo.compareTo(otherTitulo);
    }


    /**
     * Sets the same idMusic field as setIdMusic but rejects null.
     */
    public final void setIdMusica(String idMusica) {
        Intrinsics.checkNotNullParameter(idMusica, "idMusica");
        this.idMusic = idMusica;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        Intrinsics.checkNotNullParameter(parcel, "parcel");
        parcel.writeString(idMusic);
        parcel.writeString(link);
        parcel.writeString(titulo);
        parcel.writeString(artista);
        parcel.writeString(foto);
    }

    /**
     * Android locates the creator through this public static field named CREATOR.
     */
    public static final CREATOR CREATOR = new CREATOR(null);

    public static final class CREATOR implements Parcelable.Creator<Music> {
        private CREATOR() {
        }

        public CREATOR(DefaultConstructorMarker marker) {
            this();
        }

        public Music createFromParcel(Parcel parcel) {
            Intrinsics.checkNotNullParameter(parcel, "parcel");
            return new Music(parcel);
        }

        public Music[] newArray(int size) { return new Music[size]; }
    }
}
