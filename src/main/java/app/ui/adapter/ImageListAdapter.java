/*
 * Lists question images from app storage in a RecyclerView and forwards image taps to an optional
 * listener. Each image's height depends on how many images the list holds. Each bind reads the
 * display height, picks a height fraction, loads the file with Glide and attaches a click handler
 * that reports the bound position.
 */
package app.ui.adapter;

import app.util.FileUtils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.fenririx.panda.R;

import java.io.File;
import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter<ImageListAdapter.ImageListViewHolder> {

    public Context context;
    public List<String> imagePaths;

    public ImageListClickListener itemClickListener = null;


    public interface ImageListClickListener {
        void onItemClick(View v, int position);
    }

    public ImageListAdapter(Context context, List<String> imagePaths) {
        this.context = context;
        this.imagePaths = imagePaths;
    }

    @Override
    public void onBindViewHolder(ImageListViewHolder holder, final int position) {

        // Display metrics are read again on every bind, and heightPixels is the display height in
        // pixels.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        // The cast requires the image's parent in adapter_question_image to be a LinearLayout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
        // With a display height of 2000 px, a single image gets 1200 px, exactly four images get
        // 800 px each, and five or more get 540 px each; two or three images keep the height
        // declared in the layout.
        if(imagePaths.size() == 1){
            layoutParams.height = (int)(0.6*screenHeight);
        }else if(imagePaths.size() == 4){
            layoutParams.height = (int)(0.4*screenHeight);

        }else if(imagePaths.size() > 4){
            layoutParams.height = (int)(0.27*screenHeight);

        }
        holder.imageView.setLayoutParams(layoutParams);

        // Plain string concatenation, so any separator must come from the stored path or the
        // directory string.
        File imageFile = new File(FileUtils.getStorageDir(context)+imagePaths.get(position));
        Glide.with(context).load(imageFile).into(holder.imageView);

        // The listener sits on the image view rather than the whole row, and it reports the
        // position captured at this bind.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public ImageListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_question_image, parent, false);
        return new ImageListViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return imagePaths.size();
    }

    public void setOnItemClickListener(ImageListClickListener listener){
        this.itemClickListener = listener;
    }

    public static class ImageListViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;

        public ImageListViewHolder(View v) {
            super(v);
            imageView = v.findViewById(R.id.img);


        }
    }
}
