/*
 * Hosts an ad banner whose classes are reached only through reflection, so the app still runs when
 * they are absent. initView builds the banner and its loader view and hides this layout if the
 * banner cannot be created. fillViewWithData then attaches a proxy listener and starts a load, and
 * a failed load hides the layout from the main thread. onMeasure sizes the banner to the full
 * width and its reported optimal height, and onDetachedFromWindow tells the banner to destroy
 * itself.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.os.HandlerCompat;

import com.melvarex.utils.Utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class SASBannerLayout extends ViewGroup
{
    private static final String SAS_BANNER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView";
    private static final String SAS_LOADER_VIEW_CLASS_NAME = "com.smartadserver.android.library.ui.SASRotatingImageLoader";
    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
    private static final String SAS_BANNER_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView$BannerListener";
    
    /**
     * Last optimal height above 5 px reported by the banner; it stays 0 until one arrives, and
     * onMeasure then falls back to 50dp.
     */
    private int bannerOptimalHeight;
    private View sasBannerView;
    
    /**
     * Backs the dynamic listener proxy: every listener method arrives here, and only the
     * load-failure method acts.
     */
    private final InvocationHandler invocationHandler = (proxy, method, args) -> {

        if (method.getName().equals("onBannerAdFailedToLoad"))
        {
            // Posted to the main looper so the visibility change runs on the UI thread, whichever
            // thread delivers the callback.
            HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> setVisibility(View.GONE));
        }
        return proxy;
    };
    
    public SASBannerLayout(Context context)
    {
        super(context);
        initView();
    }
    
    public SASBannerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }
    
    public SASBannerLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView();
    }
    
    private void initView()
    {
        try
        {
            Class<?> sasBannerClass = Class.forName(SAS_BANNER_CLASS_NAME);
            // If a later step in this block throws, the banner stays assigned and is still added
            // below, just without a loader view.
            sasBannerView = (View) sasBannerClass.getConstructor(Context.class).newInstance(getContext());
            View sasLoaderView = (View) Class.forName(SAS_LOADER_VIEW_CLASS_NAME).getConstructor(Context.class).newInstance(getContext());
            sasBannerClass.getMethod("setLoaderView", View.class).invoke(sasBannerView, sasLoaderView);
        }
        catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e)
        {
            e.printStackTrace();
        }
        
        // A null banner means its class or constructor could not be used; the layout is then GONE,
        // and onMeasure and onLayout skip the banner.
        if (sasBannerView == null)
        {
            setVisibility(View.GONE);
        }
        else
        {
            addView(sasBannerView);
        }
    }
    
    public void fillViewWithData(long siteId, String pageId, long format)
    {
        try
        {
            Class<?> sasAdPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
    
            Object adPlacement = sasAdPlacementClass.getConstructor(long.class, String.class, long.class, String.class)
                                                        .newInstance(siteId, pageId, format, "");
        
            Class<?> sasBannerClass = Class.forName(SAS_BANNER_CLASS_NAME);
    
            // Reflection matches exact parameter types, so the method is looked up with int.class
            // rather than Integer.class.
            sasBannerClass.getMethod("setRefreshInterval", int.class).invoke(sasBannerView, 30);

            ClassLoader classLoader = sasBannerClass.getClassLoader();
            Class<?> bannerListener = Class.forName(SAS_BANNER_LISTENER_CLASS_NAME);
            // Creates an object at run time that implements the banner's listener interface. It is
            // loaded through the banner's own class loader, and each call goes to
            // invocationHandler.
            Object bannerListenerInstance = Proxy.newProxyInstance(classLoader, new Class<?>[]{bannerListener}, invocationHandler);

            // The listener is set before loadAd so that a failure of this very load reaches the
            // handler.
            sasBannerClass.getMethod("setBannerListener", bannerListener).invoke(sasBannerView, bannerListener.cast(bannerListenerInstance));
    
            sasBannerClass.getMethod("loadAd", sasAdPlacementClass).invoke(sasBannerView, sasAdPlacementClass.cast(adPlacement));
        }
        catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException e)
        {
            e.printStackTrace();
        }
    }
    
    private void computeBannerOptimalHeight()
    {
        try
        {
            int optimalHeight = (int) Class.forName(SAS_BANNER_CLASS_NAME).getMethod("getOptimalHeight").invoke(sasBannerView);
            // Values of 5 px or less are ignored and the previous height stays in place: a
            // reported 3 keeps the last value, while 250 replaces it.
            if (optimalHeight > 5)
                bannerOptimalHeight = optimalHeight;
        }
        catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        // 50dp is the fallback height when the layout is hidden or the banner has not yet reported
        // a usable optimal height.
        int myHeightSize = Utils.convertDpToPx(getContext(), 50);

        if (sasBannerView != null && getVisibility() == View.VISIBLE)
        {
            computeBannerOptimalHeight();
            if (bannerOptimalHeight > 0)
                myHeightSize = bannerOptimalHeight;
            // The banner is forced to exactly the parent's width and the chosen height, and this
            // layout then takes whatever height the banner ends up measured at.
            sasBannerView.measure(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(myHeightSize, MeasureSpec.EXACTLY));

            myHeightSize = sasBannerView.getMeasuredHeight();
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(myHeightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        if (sasBannerView != null && getVisibility() == View.VISIBLE)
        {
            // The banner fills this layout from its top-left corner; nothing is laid out while the
            // banner is missing or the layout is not visible.
            sasBannerView.layout(0, 0, sasBannerView.getMeasuredWidth(), sasBannerView.getMeasuredHeight());
        }
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        try
        {
            // The banner's onDestroy runs on every detach of this layout, before the superclass's
            // detach handling.
            Class.forName(SAS_BANNER_CLASS_NAME).getMethod("onDestroy").invoke(sasBannerView);
        }
        catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        
        super.onDetachedFromWindow();
    }
}
