package com.cytalin.opsmanager.Utils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen swipeable images. Takes "image_urls" with "start_index", or a single "image_uri".
 */
public class ImageViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        List<String> images = getIntent().getStringArrayListExtra("image_urls");
        if (images == null) {
            images = new ArrayList<>();
            String imageUri = getIntent().getStringExtra("image_uri");
            if (imageUri != null) images.add(imageUri);
        }
        int startIndex = getIntent().getIntExtra("start_index", 0);

        ViewPager2 viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new ImagePagerAdapter(images));
        if (startIndex > 0 && startIndex < images.size()) {
            viewPager.setCurrentItem(startIndex, false);
        }
    }

    private static class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.ImageViewHolder> {
        private final List<String> images;

        ImagePagerAdapter(List<String> images) {
            this.images = images;
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_pager, parent, false);
            return new ImageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            Glide.with(holder.photoView).load(images.get(position)).into(holder.photoView);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        static class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView photoView;

            ImageViewHolder(@NonNull View itemView) {
                super(itemView);
                photoView = itemView.findViewById(R.id.photoView);
            }
        }
    }
}
