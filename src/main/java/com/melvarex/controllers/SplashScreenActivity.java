package com.melvarex.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.lemondedumulticoque.MainActivity;
import com.melvarex.lemondedumulticoque.R;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.SplashScreenView;

import java.io.File;

/**
 * Shows a splash screen for some time, then hands over to MainActivity
 */
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Fancy view doing all the drawings required
     */
    private SplashScreenView splashScreenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setContentView; requesting a window feature after content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen_layout);

        splashScreenView = findViewById(R.id.splash_screen_layout);

        // Cached images are applied before the delayed handoff starts.
        showLoadedImagesIfAvailable();
        Bundle bundle = getIntent().getExtras();

        // Only the "action" string is forwarded to MainActivity; any other extras are dropped.
        if (bundle != null) {

            //Forward the action extra to MainActivity
            splashScreenView.postDelayed(() -> {
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                intent.putExtra("action", bundle.getString("action"));
                startActivity(intent);
                finish();
            }, 1000 );
        } else {
            splashScreenView.postDelayed(() -> {
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }, 1000);
        }

    }

    /**
     * Helper method to display the newly fetched images for this splash screen if they exist
     */
    private void showLoadedImagesIfAvailable() {
        //Get reference to shared prefs
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("system_prefs", MODE_PRIVATE);

        //Try to set the new background image if available
        String mImageURL = sharedPreferences.getString("splash_bk_url", null);
        String imageFilePath = ImageFetcher.getImageFilePathFromURL(mImageURL, Bitmap.CompressFormat.PNG);
        // The path must be non-null here, because the File is built before the emptiness check.
        File imageFileAccess = new File(imageFilePath);

        if (!Utils.isEmptyString(imageFilePath) && imageFileAccess.exists()) {
            splashScreenView.setBackgroundBitmapFromFile(imageFileAccess);
        }

        //Try to set the new logo image if available
        mImageURL = sharedPreferences.getString("splash_logo_url", null);
        imageFilePath = ImageFetcher.getImageFilePathFromURL(mImageURL, Bitmap.CompressFormat.PNG);
        imageFileAccess = new File(imageFilePath);

        if (!Utils.isEmptyString(imageFilePath) && imageFileAccess.exists()) {
            splashScreenView.setLogoBitmapFromFile(imageFileAccess);
        }

        //Try to set the new signature image if available
        mImageURL = sharedPreferences.getString("splash_signature_logo_url", null);

        // "gone" hides the signature and skips loading it. Because of the return, the signature
        // must stay the last step in this method.
        if (TextUtils.equals(mImageURL, "gone")) {
            splashScreenView.hideSignatureLogo();
            return;
        }

        imageFilePath = ImageFetcher.getImageFilePathFromURL(mImageURL, Bitmap.CompressFormat.PNG);
        imageFileAccess = new File(imageFilePath);

        if (!Utils.isEmptyString(imageFilePath) && imageFileAccess.exists()) {
            splashScreenView.setSignatureLogoBitmapFromFile(imageFileAccess);
        }
    }
}
