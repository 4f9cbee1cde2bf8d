package com.cytalin.opsmanager.Auth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.Backend.DataLoader;
import com.cytalin.opsmanager.Base.MainActivity;
import com.cytalin.opsmanager.Database.DBHandler;
import com.cytalin.opsmanager.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends the email and password to the login endpoint and stores the returned token in the
 * "login_token" preferences, which SplashActivity and MainActivity read.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String SHARED_PREFS = "login_token";
    /**
     * Kept apart from login_token, because logout clears that whole file.
     */
    private static final String REMEMBER_PREFS = "login_prefs";

    private EditText usernameInput;
    private EditText passwordInput;
    private ImageView passwordToggle;
    private CheckBox rememberMe;
    private Button loginButton;
    private ProgressBar loadingIndicator;
    private TextView errorText;
    private boolean passwordVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        passwordToggle = findViewById(R.id.password_toggle);
        rememberMe = findViewById(R.id.remember_me);
        loginButton = findViewById(R.id.login_button);
        loadingIndicator = findViewById(R.id.loading_indicator);
        errorText = findViewById(R.id.error_text);
        TextView forgotPassword = findViewById(R.id.forgot_password_nav_button);

        String rememberedEmail = getSharedPreferences(REMEMBER_PREFS, MODE_PRIVATE).getString("email", "");
        if (!rememberedEmail.isEmpty()) {
            usernameInput.setText(rememberedEmail);
            rememberMe.setChecked(true);
        }

        passwordToggle.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            passwordInput.setTransformationMethod(passwordVisible
                    ? HideReturnsTransformationMethod.getInstance()
                    : PasswordTransformationMethod.getInstance());
            passwordInput.setSelection(passwordInput.getText().length());
        });

        loginButton.setOnClickListener(v -> attemptLogin());

        // Login stays underneath, so finishing ForgotPassword returns here.
        forgotPassword.setOnClickListener(v -> startActivity(new Intent(this, ForgotPassword.class)));
    }

    private void attemptLogin() {
        String email = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        errorText.setVisibility(View.GONE);

        if (email.isEmpty()) {
            usernameInput.setError(getString(R.string.error_username_required));
            usernameInput.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            passwordInput.setError(getString(R.string.error_password_required));
            passwordInput.requestFocus();
            return;
        }

        setLoading(true);
        ApiHandler.getInstance(this).loginUser(new LoginRequestBody(email, password), new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                ApiResponse body = response.body();
                if (response.isSuccessful() && body != null && body.isResponse()
                        && body.getToken() != null && !body.getToken().isEmpty()) {
                    getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit().putString("token", body.getToken()).apply();
                    SharedPreferences.Editor remember = getSharedPreferences(REMEMBER_PREFS, MODE_PRIVATE).edit();
                    if (rememberMe.isChecked()) {
                        remember.putString("email", email);
                    } else {
                        remember.remove("email");
                    }
                    remember.apply();

                    Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                    // As SplashActivity does: the user's data is loaded before MainActivity opens.
                    new DataLoader(LoginActivity.this, new DBHandler(LoginActivity.this)).loadData(body.getToken(), success -> {
                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                        finish();
                    });
                } else {
                    setLoading(false);
                    showError(getString(R.string.error_invalid_credentials));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                setLoading(false);
                showError("Login failed: " + t.getMessage());
            }
        });
    }

    private void setLoading(boolean loading) {
        loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!loading);
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
