/*
 * Lets a user ask for a password reset by email. onCreate binds the email field and two buttons.
 * Submit runs sendForgotPasswordRequest, which trims and checks the address, wraps it in a
 * ForgotPasswordRequestBody and sends it through the ApiHandler instance. Every outcome of that
 * call ends in showSimpleDialog, which reports success or failure with the address in bold. The
 * return button opens LoginActivity and closes this screen.
 */
package com.cytalin.opsmanager.Auth;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.cytalin.opsmanager.Backend.ApiHandler;
import com.cytalin.opsmanager.Backend.ApiResponse;
import com.cytalin.opsmanager.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPassword extends AppCompatActivity{

    private EditText emailEt;
    private AppCompatButton submitBtn;
    private Button returnToLoginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.forgot_password);
        // Pads the root view by the system bar insets, so content drawn edge to edge is not hidden
        // under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.forgot_password), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        emailEt = findViewById(R.id.email_input);
        submitBtn = findViewById(R.id.submit_button);
        returnToLoginButton = findViewById(R.id.return_login_button);


        returnToLoginButton.setOnClickListener(view -> {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            // finish removes this screen from the back stack, so pressing Back on the login screen
            // does not return here.
            finish();
        });

        submitBtn.setOnClickListener(v -> sendForgotPasswordRequest());
    }

    private void sendForgotPasswordRequest() {
        // Trimming makes input of only spaces count as empty and stops surrounding spaces from
        // failing the pattern check.
        String emailText = emailEt.getText().toString().trim();

        if(emailText.isEmpty()){
            emailEt.setError("Enter Email");
            emailEt.requestFocus();
            return;
        }

        // The pattern needs a dot in the domain, so "user@example" is rejected here before any
        // request is sent.
        if(!Patterns.EMAIL_ADDRESS.matcher(emailText).matches()){
            emailEt.setError("Enter a valid email address");
            emailEt.requestFocus();
            return;
        }

        ForgotPasswordRequestBody requestBody = new ForgotPasswordRequestBody(emailText);

        ApiHandler.getInstance(this).forgotPassword(requestBody, new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // A success status with a null body is still reported as a failure.
                if(response.isSuccessful() && response.body() != null){
                    // The API call was successful.
                    showSimpleDialog("success", emailText);
                } else {
                    // The API returned an error or an empty body.
                    showSimpleDialog("fail", emailText);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // This is for network errors (no internet, server down, etc.).
                showSimpleDialog("fail", emailText);
            }
        });
    }

    private void showSimpleDialog(String type, String email) {
        // The callback can arrive after the activity has begun finishing, and returning early
        // avoids showing a dialog on a screen that is going away.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);


        // Any type other than exactly "success" gets the failure text.
        if (type.equals("success")) {
            builder.setTitle("Request Sent!");
            // Html.fromHtml makes the address bold, and TextUtils.concat keeps that styling when
            // joining it with the plain strings.
            builder.setMessage(TextUtils.concat("Check your email:\n", Html.fromHtml("<b>"+email + "</b>" ), " for reset instructions."));
        } else {

            builder.setTitle("Request Failed!");
            builder.setMessage(TextUtils.concat("Couldn't send request.\nVerify email: ", Html.fromHtml("<b>"+ email+ "</b>")));
        }


        builder.setPositiveButton("OK", (dialog, which) -> {

            dialog.dismiss();

            // Only a success closes the screen, so after a failure the user can correct the
            // address and submit again.
            if (type.equals("success")) {
                finish();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
