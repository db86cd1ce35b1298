/*
 * A purchase popup for an issue. newInstance stores the price in the arguments, and onViewCreated
 * reads it back into the buy button's label. onViewCreated also lays a blurred snapshot of the
 * reader over the activity content. A click on the button notifies the callback and then
 * dismisses. onDismiss removes the blurred layer and notifies the callback a second time. The
 * callback is held weakly, so the caller must keep its own strong reference or no notifications
 * arrive.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.lemondedumulticoque.R;
import com.melvarex.views.widget.FastBlur;

import java.lang.ref.WeakReference;

public class BuyIssuePopup extends AppCompatDialogFragment
{
    /**
     * Argument key that links newInstance, which writes the price, to onViewCreated, which reads
     * it.
     */
    private static final String PRICE_TEXT = "price";

    private LinearLayoutCompat buyIssuePopupView;
    private AppCompatImageView blurredBackground;
    /**
     * Starts as an empty reference, so every get() returns null and no callback runs until
     * setBuyIssuePopupCallback is called.
     */
    private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference = new WeakReference<>(null);

    public static BuyIssuePopup newInstance(String price)
    {
        BuyIssuePopup buyIssuePopup = new BuyIssuePopup();
        Bundle bundle = new Bundle();
        bundle.putString(PRICE_TEXT, price);
        buyIssuePopup.setArguments(bundle);
        return buyIssuePopup;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Kept in a field so onViewCreated can look up the buy button inside it.
        buyIssuePopupView = (LinearLayoutCompat) inflater.inflate(R.layout.buy_issue_popup_layout, container);
        return buyIssuePopupView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to an empty price instead of null when the argument is absent, so the label
        // is still formatted.
        String price = requireArguments().getString(PRICE_TEXT, "");
        TextView buyIssueButton = buyIssuePopupView.findViewById(R.id.buy_issue_button);
        buyIssueButton.setOnClickListener(onClickListener);
        // The price is inserted into the purchase string resource's format argument.
        buyIssueButton.setText(getString(R.string.purchase, price));
        addBlurredBackground();
    }

    private void addBlurredBackground()
    {
        // The activity's reader root view is blurred by FastBlur into a backdrop. addContentView
        // lays it at full size over the activity's existing content. The field keeps it so
        // onDismiss can take it off again.
        Bitmap fastBlur = FastBlur.blur(requireActivity().findViewById(R.id.reader_root_view));

        AppCompatImageView background = new AppCompatImageView(requireContext());
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        background.setImageDrawable(new BitmapDrawable(getResources(), fastBlur));
        requireActivity().addContentView(background, new FrameLayout.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT));
        blurredBackground = background;
    }

    /**
     * The callback runs before dismiss(), so onBuyIssueButtonClicked always reaches the caller
     * ahead of onDialogDismissed.
     */
    private final View.OnClickListener onClickListener = view ->
    {
        if (buyIssuePopupCallbackWeakReference.get() != null)
            buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();

        dismiss();
    };

    public void setBuyIssuePopupCallback(BuyIssuePopupCallback buyIssuePopupCallback)
    {
        // Replaces the reference wholesale, so passing null switches off both notifications.
        this.buyIssuePopupCallbackWeakReference = new WeakReference<>(buyIssuePopupCallback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be dropped before the dialog gets its content, which happens
        // later in the fragment lifecycle. Clearing FLAG_DIM_BEHIND leaves the blurred layer as
        // the only backdrop.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setWindowAnimations(R.style.DialogAnimationFade);

        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag)
    {
        // Commits with state loss allowed, so showing after the host has saved its state does not
        // throw. Any IllegalStateException is only printed, and the popup then simply does not
        // appear.
        try
        {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
        dialog.cancel();

        // The parent check makes a repeated onDismiss a no-op for the backdrop. Clearing the field
        // stops a second removal.
        if (blurredBackground != null && blurredBackground.getParent() != null)
        {
            ((ViewGroup) blurredBackground.getParent()).removeView(blurredBackground);
            blurredBackground = null;
        }

        // Runs after the backdrop is gone, so the caller sees the reader unblurred when it is
        // told.
        if (buyIssuePopupCallbackWeakReference.get() != null)
            buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
    }

    /**
     * Implemented by the host. Both methods are called from this fragment's click and dismiss
     * paths.
     */
    public interface BuyIssuePopupCallback
    {
        void onBuyIssueButtonClicked();
        void onDialogDismissed();
    }
}
