/*
 * Shows the contents of an acepa folder inside the public Downloads directory as a vertical list.
 * onCreateView inflates the layout, loads a remote illustration into the no-data image, creates
 * the folder if it is missing and calls loadFiles. loadFiles adds one row per entry. Each
 * subfolder row opens that folder in the system file manager when tapped and is followed by a
 * horizontal strip of thumbnails for the .jpg and .png files directly inside it; tapping a
 * thumbnail opens it in an image viewer app. If the folder is empty or unreadable, the no-data
 * layout and a message are shown instead.
 */
package com.cytalin.opsmanager.Document;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Utils.ImageViewerActivity;

import java.io.File;
import java.util.Arrays;

public class DocumentManagmentFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public DocumentManagmentFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DocumentManagmentFragment.
     */
    public static DocumentManagmentFragment newInstance(String param1, String param2) {
        DocumentManagmentFragment fragment = new DocumentManagmentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor rather than
        // newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_document_managment, container, false);
        TextView fragmentMainText = root.findViewById(R.id.fragmentMainText);
        LinearLayout dirListLayout = root.findViewById(R.id.dirList); // Layout for directory listing
        LinearLayout noDataLayout = root.findViewById(R.id.no_data_layout);
        ImageView imageView = root.findViewById(R.id.nodataImage);
        fragmentMainText.setText("Document Manager");

        // Glide ties this request to the fragment's lifecycle, so the load is dropped if the
        // fragment is destroyed; ic_attachment_icon shows until the picture arrives.
        Glide.with(this)
                .load("https://cdn-icons-png.flaticon.com/512/7486/7486754.png")
                .placeholder(R.drawable.ic_attachment_icon)
                .into(imageView);
        // Example: on a device whose external storage is /storage/emulated/0, this is
        // /storage/emulated/0/Download/acepa.
        File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "acepa");

        // mkdirs also creates missing parents. A failure is only logged; loadFiles then gets null
        // from listFiles and shows the no-data layout.
        if (!baseDir.exists()) {
            if (!baseDir.mkdirs()) {
                Log.e("Directory Error", "Failed to create directory: "+baseDir.getPath());
            }
        }
        // Cleared here and again in loadFiles, so views from an earlier pass of onCreateView never
        // pile up.
        dirListLayout.removeAllViews();
        loadFiles(noDataLayout, baseDir, fragmentMainText, dirListLayout);
        return root;
    }
    /**
     * Rebuilds the list from scratch for baseDir. listFiles returns null when the path is not a
     * readable directory and an empty array when the directory has no entries; both lead to the
     * no-data branch. Entries appear in whatever order listFiles returns them, with no sorting.
     */
    private void loadFiles(LinearLayout noDataLayout, File baseDir, TextView fragmentMainText, LinearLayout dirListLayout) {
        Log.i("Directory Inspection",baseDir.getPath());
        File[] files = baseDir.listFiles();
        if (files != null && files.length > 0) {
            noDataLayout.setVisibility(View.GONE);

            Log.d("Directory Inspection", "Files found in " + baseDir.getName() + ": " + Arrays.toString(files));

            dirListLayout.removeAllViews();
            for (File file : files) {
                // Rows are inflated with the list as parent so its layout params apply, but they
                // are not attached, because they are added explicitly below.
                View dirView = LayoutInflater.from(getContext()).inflate(R.layout.download_list, dirListLayout, false);
                TextView folderTitle = dirView.findViewById(R.id.folderTitle);
                TextView folderSubTitle = dirView.findViewById(R.id.folderSubTitle);
                ImageView icon = dirView.findViewById(R.id.downloadIcon);

                folderTitle.setText(file.getName());
                icon.setImageResource(R.drawable.folder);

                // A strip follows every row, plain files included; with no children, its
                // wrap_content height is zero.
                LinearLayout imagesContainer = new LinearLayout(getContext());
                imagesContainer.setOrientation(LinearLayout.HORIZONTAL);
                imagesContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                ));

                // Only subfolders are clickable and get thumbnails; a plain-file row shows its
                // name with the subtitle File and does nothing when tapped.
                if (file.isDirectory()) {
                    folderSubTitle.setText("Open in File Manager");
                    dirView.setOnClickListener(v -> openFolder(file));
                    loadImagesInFolder(file, imagesContainer);
                } else {
                    folderSubTitle.setText("File");
                }

                dirListLayout.addView(dirView);
                // The row and strip are siblings in dirListLayout, so the strip sits just below
                // its folder's row.
                dirListLayout.addView(imagesContainer);
            }
        } else {
            // Reached both for an empty folder and for one that listFiles could not read.
            noDataLayout.setVisibility(View.VISIBLE);
            fragmentMainText.setText("No directories/files found.");
        }
    }

    private void openFile(File file) {
        // Generate a content URI using FileProvider
        Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);

        // Get the MIME type based on file extension
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, getMimeType(file.getPath()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            // Open file with an appropriate app
            startActivity(Intent.createChooser(intent, "Open file with"));
        } catch (Exception e) {
            Log.e("File Open Error", "Error opening file: " + e.getMessage());
            Toast.makeText(getContext(), "Unable to open file.", Toast.LENGTH_SHORT).show();
        }
    }

    // Helper function to determine MIME type
    private String getMimeType(String path) {
        String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
        switch (extension) {
            case "pdf": return "application/pdf";
            case "doc":
            case "docx": return "application/msword";
            case "xls":
            case "xlsx": return "application/vnd.ms-excel";
            case "ppt":
            case "pptx": return "application/vnd.ms-powerpoint";
            case "txt": return "text/plain";
            case "jpg":
            case "jpeg":
            case "png": return "image/*";
            default: return "*/*"; // Generic MIME type
        }
    }


    /**
     * Scans folder for image files and displays them in the horizontal LinearLayout.
     */
    private void loadImagesInFolder(File folder, LinearLayout imagesContainer) {
        // Only names ending in lowercase .jpg or .png match, so photo.JPG or photo.jpeg are left
        // out; only the folder's direct children are scanned, not nested folders.
        File[] imageFiles = folder.listFiles((dir, name) ->
                name.endsWith(".jpg") || name.endsWith(".png"));

        // listFiles gives null if the folder cannot be read, which leaves the strip empty.
        if (imageFiles != null && imageFiles.length > 0) {
            for (File imageFile : imageFiles) {
                ImageView imageView = new ImageView(getContext());
                // Sizes are raw pixels, not dp. With 12-pixel padding on each side, the picture
                // area is 200-24 by 300-24, that is 176 by 276, and margins add 12 pixels around
                // each thumbnail.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        200, 300);
                params.setMargins(12,12,12,12);
                imageView.setLayoutParams(params);
                imageView.setPadding(12,12,12,12);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Drawable drawable = imageView.getDrawable();
                        if (drawable != null) {
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                            String path = MediaStore.Images.Media.insertImage(
                                    v.getContext().getContentResolver(), bitmap, "Image", null);
                            Uri imageUri = Uri.parse(path);

                            Intent intent = new Intent(v.getContext(), ImageViewerActivity.class);
                            intent.putExtra("image_uri", imageUri.toString());
                            v.getContext().startActivity(intent);
                        }
                    }
                });
                imageView.setBackground(ContextCompat.getDrawable(requireContext(),R.drawable.notification_dim_shap));
                // Glide decodes the file off the main thread and downsamples it to the view's
                // size, so large photos are not held at full resolution.
                Glide.with(getContext()).load(Uri.fromFile(imageFile)).placeholder(R.drawable.ic_attachment_icon).into(imageView);
                // Tapping a thumbnail hands the original file, not the decoded bitmap, to
                // openImage.
                imageView.setOnClickListener(v -> openImage(imageFile));

                imagesContainer.addView(imageView);
            }
        }
    }

    private void openImage(File imageFile) {
        Uri imageUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", imageFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "No app found to open image", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFolder(File folder) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The folder goes as a document URI of the shared storage provider, which the system
        // file manager opens. The app holds no grant on that provider's URIs, so it hands on
        // none. Without an app for the directory MIME type the toast is shown.
        String documentId = "primary:" + folder.getAbsolutePath().substring(Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1);
        // Example: with external storage at /storage/emulated/0 and the folder
        // /storage/emulated/0/Download/acepa/Reports, the substring drops the root and its
        // following slash, giving the document id primary:Download/acepa/Reports.
        intent.setDataAndType(DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", documentId), "vnd.android.document/directory");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            getContext().startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getContext(), "Unable to open folder.", Toast.LENGTH_SHORT).show();
        }
    }
}
