/*
 * Lays out a full-screen splash with a background image, a centred logo and a signature logo near
 * the bottom edge. The three image views are looked up in onFinishInflate. This view must
 * therefore be inflated from a layout containing those ids before any setter, measure or layout
 * runs. The setters decode images from files. Measuring sizes the logo from screen size,
 * orientation and device type, and layout then places each child from those measured sizes.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;

import java.io.File;

public class SplashScreenView extends ViewGroup {

    private ImageView splashBackgroundImageView;
    private ImageView logoImageView;
    private ImageView signatureLogoImageView;

    public SplashScreenView(Context context) {
        super(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    /**
     * Must run after the children are inflated; the constructors do not call it.
     */
    public void initView() {
        splashBackgroundImageView = findViewById(R.id.splash_background_image_view);
        logoImageView = findViewById(R.id.logo_image_view);
        signatureLogoImageView = findViewById(R.id.signature_logo_image_view);
    }

    public void setBackgroundBitmapFromFile(File backgroundImageFile) {
        // decodeFile returns null for a missing or undecodable file, which leaves the image view
        // empty.
        Bitmap bitmap = BitmapFactory.decodeFile(backgroundImageFile.getAbsolutePath());
        splashBackgroundImageView.setImageBitmap(bitmap);
    }

    public void setLogoBitmapFromFile(File logoBitmapFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(logoBitmapFile.getAbsolutePath());
        logoImageView.setImageBitmap(bitmap);
    }

    public void hideSignatureLogo() {
        signatureLogoImageView.setVisibility(View.GONE);
    }

    public void setSignatureLogoBitmapFromFile(File signatureLogoBitmapFile) {
        Bitmap bitmap = BitmapFactory.decodeFile(signatureLogoBitmapFile.getAbsolutePath());
        signatureLogoImageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // background
        splashBackgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // foreground
        float logoInitialRatio = logoImageView.getDrawable().getIntrinsicWidth() / (float) logoImageView.getDrawable().getIntrinsicHeight();
        // The aspect ratio above comes from the logo drawable, which must already be set. Phone
        // portrait uses 75% of the width. Tablet portrait divides the width by GOLDEN_RATIO,
        // landscape divides the height by it, and any other orientation leaves the width at 0. A
        // 1080-wide phone in portrait gives 810, and a 2:1 logo then gets height 405.
        int logoNewWidth = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (!getResources().getBoolean(R.bool.deviceIsATablet)) {
                logoNewWidth = (int) (width * 7.5 / 10.0);
            } else {
                logoNewWidth = (int) (width / GenericConst.GOLDEN_RATIO);
            }
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            logoNewWidth = (int) (height / GenericConst.GOLDEN_RATIO);
        }
        int newHeight = (int) (logoNewWidth / logoInitialRatio);
        logoImageView.measure(MeasureSpec.makeMeasureSpec(logoNewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));

        // signature
        int signatureLogoWidth = (int) (logoImageView.getMeasuredWidth() / GenericConst.GOLDEN_RATIO);
        // Tablets replace the GOLDEN_RATIO division with a multiplication by the fixed factor. The
        // height is left unspecified, so the image view chooses its own.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            signatureLogoWidth = (int) (logoImageView.getMeasuredWidth() * 0.381966011231047);
        }
        signatureLogoImageView.measure(MeasureSpec.makeMeasureSpec(signatureLogoWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Coordinates given to children are relative to this view, so only the width r - l and
        // height b - t matter.
        int width = r - l;

        // background
        splashBackgroundImageView.layout(0, 0, width, b - t);

        // foreground logo
        int logoImageLeft = (width - logoImageView.getMeasuredWidth()) / 2;
        // The logo is centred horizontally, and its vertical centre sits at the fixed fraction of
        // the height. With height 1920 and logo height 405, 1920 × 0.381966011231047 ≈ 733.4;
        // subtracting 405 / 2 = 202 in integer division gives a top of 531.
        int logoImageTop = (int) ((b - t) * 0.381966011231047 - logoImageView.getMeasuredHeight() / 2);
        int logoImageRight = logoImageLeft + logoImageView.getMeasuredWidth();
        int logoImageBottom = logoImageTop + logoImageView.getMeasuredHeight();
        logoImageView.layout(logoImageLeft, logoImageTop, logoImageRight, logoImageBottom);

        // foreground signature logo
        int signatureLogoLeft = (width - signatureLogoImageView.getMeasuredWidth()) / 2;
        int signatureLogoRight = signatureLogoLeft + signatureLogoImageView.getMeasuredWidth();
        // The signature's bottom edge sits 30 dp above the bottom of this view, converted to
        // pixels for the current density. Its top follows from its measured height.
        int signatureLogoBottom = (b - t) - Utils.convertDpToPx(getContext(), 30);
        int signatureLogoTop = signatureLogoBottom - signatureLogoImageView.getMeasuredHeight();
        signatureLogoImageView
                .layout(signatureLogoLeft,
                        signatureLogoTop,
                        signatureLogoRight,
                        signatureLogoBottom);

    }
}
