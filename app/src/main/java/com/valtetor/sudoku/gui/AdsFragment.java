/*
 * Shows one banner ad in a container view: a inflates the layout and keeps the container, d starts
 * an AdLoader, and its listener swaps each loaded ad view into that container. When an Amazon ad
 * arrives, a reload is scheduled on a Handler, and an AdMob ad, s or g cancels it. The other
 * overrides pause, resume and release the held ads. a must run before any ad loads, since both
 * load callbacks write into the container it stores.
 */
package com.valtetor.sudoku.gui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.a.a.a_2;
import com.amazon.device.ads.p;
import com.google.android.gms.ads.AdView;
import com.valtetor.library.ViewUtils;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.ads.AdLoader;
import com.valtetor.sudoku2.R;

public class AdsFragment extends Fragment {
	private AdLoader adLoader;
	private RelativeLayout adContainer;
	private AdView adView;
	private View contentView;
	/**
	 * Null until an Amazon ad loads, so g checks it before releasing.
	 */
	private p amazonAdView = null;
	/**
	 * Non-null only while a reload is pending; cancelRefresh nulls it, which lets the next Amazon
	 * load schedule a new one.
	 */
	Handler refreshHandler ;

	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_ads, container, false);
		adContainer = (RelativeLayout) contentView.findViewById(R.id.adsLibrary_layAdViewContainer);
		return contentView;
	}
	
	@Override 
	public void d(Bundle savedInstanceState){
		super.d(savedInstanceState);
		Activity activity = k();
		// When k returns null, the app context is used so that ads still load.
		if (activity != null) {
			this.initAds(activity);
		} else {
			a_2.a(new NullPointerException("La puta activity es nula!"));
			this.initAds(SoodexApp.getAppContext());
		}
	}
	
	@Override
	public void r() {
		super.r();
		if (this.adView != null){
			this.adView.resume();
		}
	}

	@Override
	public void s() {
		if (this.adView != null){
			this.adView.pause();
		}
		// Cancelling here stops a pending reload from running while the fragment is paused.
		this.cancelRefresh();
		super.s();
	}

	@Override
	public void g() {
		super.g();
		this.cancelRefresh();
		if (this.adView != null){
			this.adView.destroy();
		}
		if (this.amazonAdView != null){
			this.amazonAdView.r();
		}
		super.t();
		// Failures while releasing views are ignored so the method still reaches the gc call.
		try {
			ViewUtils.releaseViews(this.contentView.findViewById(R.id.adsLibrary_rootView));
		} catch (Exception e) {}
		System.gc();
	}
	
	private void initAds(Context context) {
		//Ads
		this.adLoader = new AdLoader(context);
		adLoader.setListener(new AdLoader.Listener() {
			@Override
			public void onAmazonAdLoaded(p ad) {
				amazonAdView = ad;
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	            ad.setLayoutParams(layoutParams);
	            // Clearing first leaves only this ad in the container, replacing any earlier AdMob
	            // or Amazon view.
	            adContainer.removeAllViews();
	            adContainer.addView(amazonAdView);
	            // Only the first Amazon load since the last cancel posts a reload, 50000 ms later,
	            // so repeated loads don't stack callbacks.
	            if(refreshHandler == null){
	            	refreshHandler = new Handler();
	            	refreshHandler.postDelayed(refreshRunnable, 50000);
	            }
			}
			
			@Override
			public void onAdMobAdLoaded(AdView ad) {
	            adView = ad;
	            // An AdMob ad drops any reload that an earlier Amazon ad scheduled.
	            cancelRefresh();
	            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
	            ad.setLayoutParams(layoutParams);
				adContainer.removeAllViews();
	            adContainer.addView(adView);
			}

			@Override
			public void onOrientationChanged(int orientation) {
			}

			@Override
			public void onPlayServicesError(int errorCode, int resultCode) {
				try {
					com.google.android.gms.common.c.a().a(k(), errorCode, resultCode).show();
				} catch (Exception e) {}
			}
		});
		try {
			// The load uses the current orientation, and any failure goes to a_2.a instead of
			// propagating.
			adLoader.loadAd(l().getConfiguration().orientation);
		} catch (Exception e) {
			a_2.a(e);
		}
	}

	// Reloads the ad once after the delay, then stops refreshing
	Runnable refreshRunnable = new Runnable() {
		// Clearing the handler after the new request lets the next Amazon load post another
		// reload, so reloads repeat about every 50 seconds while Amazon ads keep arriving.
		public void run() {
			try {
				adLoader.loadAd(l().getConfiguration().orientation);
				cancelRefresh();
				
			} catch (Exception e) {}
		}
	};
				
	private void cancelRefresh() {
		if (this.refreshHandler != null){
			this.refreshHandler.removeCallbacks(this.refreshRunnable);
			this.refreshHandler = null;
		}
	}
}
