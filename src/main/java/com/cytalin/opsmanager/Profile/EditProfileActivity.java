package com.cytalin.opsmanager.Profile;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;
import com.cytalin.opsmanager.Utils.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Edits the signed-in user (first app_user row). On success the local row is updated and
 * RESULT_OK tells MainActivity to refresh its drawer.
 */
public class EditProfileActivity extends AppCompatActivity {

    private static final int PICK_IMAGE_REQUEST = 2001;

    private ImageView profileImage;
    private EditText nameEditText, emailEditText, roleEditText, currentPasswordEditText, newPasswordEditText;
    private Button saveBtn;
    private ProgressBar progressBar;
    private DBHandler dbHandler;

    private int userId = -1;
    private String role = "";
    private Uri selectedImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        dbHandler = new DBHandler(this);
        profileImage = findViewById(R.id.profileImage);
        nameEditText = findViewById(R.id.nameEditText);
        emailEditText = findViewById(R.id.emailEditText);
        roleEditText = findViewById(R.id.roleEditText);
        currentPasswordEditText = findViewById(R.id.currentPasswordEditText);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        saveBtn = findViewById(R.id.saveBtn);
        progressBar = findViewById(R.id.progressBar);

        loadUser();

        findViewById(R.id.changePhotoBtn).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_REQUEST);
        });
        saveBtn.setOnClickListener(v -> saveProfile());
    }

    private void loadUser() {
        try (Cursor c = dbHandler.getDataFromTable(DBHandler.APP_USER, 1)) {
            if (c != null && c.moveToFirst()) {
                userId = c.getInt(c.getColumnIndexOrThrow("id"));
                role = c.getString(c.getColumnIndexOrThrow("role"));
                nameEditText.setText(c.getString(c.getColumnIndexOrThrow("name")));
                emailEditText.setText(c.getString(c.getColumnIndexOrThrow("email")));
                roleEditText.setText(role);
                String avatar = c.getString(c.getColumnIndexOrThrow("avatar"));
                if (avatar != null && !avatar.isEmpty()) {
                    Glide.with(this).load(avatar).placeholder(R.drawable.user).error(R.drawable.user)
                            .circleCrop().into(profileImage);
                }
            }
        } catch (Exception e) {
            Log.e("EditProfileActivity", "Error loading user", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == RESULT_OK && data != null && data.getData() != null) {
            selectedImageUri = data.getData();
            Glide.with(this).load(selectedImageUri).circleCrop().into(profileImage);
        }
    }

    private void saveProfile() {
        String name = nameEditText.getText().toString().trim();
        String email = emailEditText.getText().toString().trim();
        String currentPassword = currentPasswordEditText.getText().toString();
        String newPassword = newPasswordEditText.getText().toString();

        if (name.isEmpty()) {
            nameEditText.setError("Enter name");
            return;
        }
        if (email.isEmpty()) {
            emailEditText.setError("Enter email");
            return;
        }
        if (!newPassword.isEmpty() && currentPassword.isEmpty()) {
            currentPasswordEditText.setError("Enter current password");
            return;
        }

        int userRole = 0;
        try {
            userRole = Integer.parseInt(role);
        } catch (Exception ignored) {}

        MultipartBody.Part avatarPart = null;
        File avatarFile = null;
        if (selectedImageUri != null) {
            try {
                avatarFile = FileUtils.getFileFromUri(this, selectedImageUri);
            } catch (IOException e) {
                Log.e("EditProfileActivity", "Error reading picked image", e);
            }
            if (avatarFile != null) {
                String type = getContentResolver().getType(selectedImageUri);
                RequestBody body = RequestBody.create(MediaType.parse(type != null ? type : "image/*"), avatarFile);
                avatarPart = MultipartBody.Part.createFormData("avatar", avatarFile.getName(), body);
            }
        }

        String token = getSharedPreferences("login_token", MODE_PRIVATE).getString("token", "");
        // Until the next refresh brings the server's URL, the drawer shows the uploaded copy.
        final String localAvatar = avatarFile != null ? avatarFile.getAbsolutePath() : null;
        setLoading(true);
        ApiHandler.getInstance(this).editProfile(userId, name, email, currentPassword, newPassword, userRole,
                avatarPart, token, new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        setLoading(false);
                        ApiResponse body = response.body();
                        if (response.isSuccessful() && body != null && body.isResponse()) {
                            dbHandler.updateUserProfile(userId, name, email, role, localAvatar);
                            Toast.makeText(EditProfileActivity.this, "Profile updated", Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            String message = body != null && body.getMessage() != null ? body.getMessage() : "Profile update failed";
                            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(EditProfileActivity.this, "Profile update failed: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        saveBtn.setEnabled(!loading);
    }
}
