/*
 * Shows one image per game option in a RecyclerView and forwards row taps to an optional listener.
 * Each bind loads the option's image file from the app storage directory with Glide and attaches a
 * click handler. The handler reads the listener field at click time, so the listener can be set or
 * replaced after binding.
 */
package app.ui.adapter;

import app.util.FileUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenririx.panda.R;
import com.fenririx.panda.entity.GameOptionBean;

import java.io.File;
import java.util.List;

public class GameOptionAdapter extends RecyclerView.Adapter<GameOptionAdapter.GameOptionViewHolder> {


    public Context context;
    public List<GameOptionBean> options;
    public GameOptionClickListener itemClickListener = null;


    public interface GameOptionClickListener {
        void onItemClick(View v, int position);
    }

    public GameOptionAdapter(Context context, List<GameOptionBean> options) {
        this.context = context;
        this.options = options;
    }

    @Override
    public void onBindViewHolder(GameOptionViewHolder holder, final int position) {

        // The storage directory and the option's image path are joined by plain string
        // concatenation, so any separator between them must come from one of the two strings.
        File imageFile = new File(FileUtils.getStorageDir(context)+options.get(position).getOptionImage());
        Glide.with(context).load(imageFile).into(holder.imageView);

        // The position is captured at bind time, so a click reports the index from the last bind
        // of this row, not a live adapter position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public GameOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_game_option, parent, false);
        return new GameOptionViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public void setOnItemClickListener(GameOptionClickListener listener){
        this.itemClickListener = listener;
    }

    public static class GameOptionViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public GameOptionViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.option_image);

        }
    }
}
