/*
 * Shows a list of Music items in a RecyclerView, one row per item with title and artist, and turns
 * a row tap into a two-choice dialog. The adapter holds the list and the Activity and hands both
 * to ViewHolderMusic.bindItems on every bind. Choice 0 starts DownloadService with just the tapped
 * song, and choice 1 starts PlayerFrag with the whole list and the tapped position. setPosteList
 * only swaps the reference, so the RecyclerView must be notified separately to redraw.
 */
package app.belvalor.free.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.belvalor.free.R;
import app.belvalor.free.fragments.PlayerFrag;
import app.belvalor.free.models.Music;
import app.belvalor.free.services.DownloadService;
import app.belvalor.free.util.Constants;
import app.belvalor.free.util.ConstantsJava;
import app.belvalor.free.util.SDCardUtil;

import com.appodeal.ads.Appodeal;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Uses one view type and one holder class, so viewType is ignored throughout.
 */
public final class AdapterMusic extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read by index at bind time and at tap time, so its order decides both row order and the
     * position passed to the player.
     */
    private List<Music> posteList;
    private Activity mContext;

    public AdapterMusic(List<Music> posteList, Activity mContext) {
        Intrinsics.checkNotNullParameter(posteList, "posteList");
        Intrinsics.checkNotNullParameter(mContext, "mContext");
        this.posteList = posteList;
        this.mContext = mContext;
    }

    public final Activity getMContext() {
        return mContext;
    }

    public final List<Music> getPosteList() {
        return posteList;
    }

    public final void setMContext(Activity mContext) {
        Intrinsics.checkNotNullParameter(mContext, "<set-?>");
        this.mContext = mContext;
    }

    public final void setPosteList(List<Music> posteList) {
        Intrinsics.checkNotNullParameter(posteList, "<set-?>");
        this.posteList = posteList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // applies its layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music, parent, false);
        Intrinsics.checkNotNullExpressionValue(v, "v");
        return new ViewHolderMusic(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        ((ViewHolderMusic) holder).bindItems(posteList, mContext, position);
    }


    @Override
    public int getItemCount() {
        return posteList.size();
    }


    public static final class ViewHolderMusic extends RecyclerView.ViewHolder {

        public ViewHolderMusic(View itemView) {
            super(itemView);
            Intrinsics.checkNotNullParameter(itemView, "itemView");
        }


        /**
         * Runs again each time the holder is recycled, replacing the click listener, so each
         * listener captures the position and item of its latest bind.
         */
        public final void bindItems(final List<Music> posteList, final Activity mContext, final int position) {
            Intrinsics.checkNotNullParameter(posteList, "posteList");
            Intrinsics.checkNotNullParameter(mContext, "mContext");
            // position must be below posteList.size(), which getItemCount guarantees while the
            // list is unchanged between count and bind.
            final Music music = posteList.get(position);
            TextView itemTxtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
            Intrinsics.checkNotNullExpressionValue(itemTxtTitle, "itemView.txtTitle");
            itemTxtTitle.setText(music.getTitulo());


            TextView itemTxtSubtitle = (TextView) itemView.findViewById(R.id.txtSubTitle);
            Intrinsics.checkNotNullExpressionValue(itemTxtSubtitle, "itemView.txtSubTitle");
            itemTxtSubtitle.setText(music.getArtista());


            this.itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                    builder.setItems(Constants.Companion.getOptionsOnLongClick(), new DialogInterface.OnClickListener() {
                        public final void onClick(DialogInterface dialog, int selectedPosition) {
                            Intent intent;
                            // selectedPosition is the index within the options array from
                            // Constants, so 0 and 1 map to its first two entries and any further
                            // index does nothing.
                            if (selectedPosition == 0) {
                                //baixar

                                //adiciona na lista de baixar
                                if (SDCardUtil.Companion.permitions(mContext, "android.permission.WRITE_EXTERNAL_STORAGE", "Para baixar é necessário ter acesso a memória interna!", Constants.Companion.getWRITE_EXTERNAL_STORAGE())) {
                                    intent = new Intent(mContext, DownloadService.class);
                                    ArrayList<Music> mList = new ArrayList<>();
                                    mList.add(music);
                                    // The service reads a list extra, so a single song is wrapped
                                    // in a one-item list, e.g. tapping row 3 sends
                                    // [posteList.get(3)].
                                    intent.putParcelableArrayListExtra("espera", mList);
                                    mContext.startService(intent);

                                    // The ad is only shown once one is already loaded, so the
                                    // download never waits on it.
                                    if (Appodeal.isLoaded(3)) {
                                        Appodeal.show(mContext, 3);
                                    }
                                }


                            } else if (selectedPosition == 1) {
                                intent = new Intent(mContext, PlayerFrag.class);
                                // Sent with the full list so the player can start at the tapped
                                // song and continue through the others.
                                intent.putExtra("position", position);
                                intent.putExtra("quemChama", ConstantsJava.MUS);
                                // Copied into an ArrayList because putParcelableArrayListExtra
                                // accepts only ArrayList.
                                intent.putParcelableArrayListExtra("musics", new ArrayList<Music>(posteList));
                                mContext.startActivity(intent);


                            }


                        }
                    });
                    // Skips the dialog if the Activity is closing, as showing a dialog on a
                    // finishing window can throw.
                    if (!mContext.isFinishing()) {
                        builder.show();
                    }


                }
            });
            // Logs the song link on every bind, not on tap.
            Log.i("urlDown", music.getLink());

        }
    }


}
