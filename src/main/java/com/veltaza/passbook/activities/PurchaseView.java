/*
 * Shows the in-app purchase screen: five paid items with their prices or a bought mark, a wait
 * overlay while a purchase runs, and a video section. The activity registers itself as the
 * Purchaser listener in onResume and removes itself in onPause, so Purchaser callbacks reach it
 * only while it is in the foreground. onPurchaserUpdateUI redraws from Purchaser's status and
 * per-item state each time it is called, and tapping a row asks Purchaser to buy the matching item
 * number.
 */
package com.veltaza.passbook.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veltaza.passbook.R;
import com.veltaza.passbook.inapp.Purchaser;
import com.veltaza.passbook.inapp.PurchaserListener;

public class PurchaseView extends BaseActivity implements PurchaserListener, View.OnClickListener {
    
	TextView tv_purchase_name_1, tv_purchase_name_2, tv_purchase_name_3, tv_purchase_name_4, tv_purchase_name_5, tv_purchase_name_6;
	TextView tv_purchase_price_1, tv_purchase_price_2, tv_purchase_price_3, tv_purchase_price_4, tv_purchase_price_5, tv_purchase_price_6;
	
	ProgressBar pb, pb_mini, pb_video;
	RelativeLayout rl_wait;
	LinearLayout ll_video_section; 
	ScrollView sv;	
	ImageView iv_1, iv_2, iv_3, iv_4, iv_5, iv_6, iv_6_icon;
	RelativeLayout rl_purchase_1, rl_purchase_2, rl_purchase_3, rl_purchase_4, rl_purchase_5, rl_purchase_6;
	TextView tv_description_1, tv_description_2, tv_description_3;
	/**
	 * Read only by configureVideoSection, where it chooses between the progress bar and the movie
	 * icon while the video has not been shown.
	 */
	boolean video_loading_now = true; //show progress bar, by default
            
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    	
    	//set portrait orientation if needed
        setPortrateOrientationIfNeed();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
    	setContentView(R.layout.purchase_view);

    	
    	// The wait overlay and the scroll view are swapped by onPurchaserUpdateUI, so only one of
    	// them is visible at a time.
    	rl_wait = (RelativeLayout)findViewById(R.id.purchase_wait_rl);
    	sv = (ScrollView)findViewById(R.id.purchase_sv);
    	pb = (ProgressBar)findViewById(R.id.purchase_pb);    	
    	pb_mini = (ProgressBar)findViewById(R.id.purchase_pb_mini);
    	pb_video = (ProgressBar)findViewById(R.id.purchase_video_pb);
    	
    	tv_purchase_name_1 = (TextView)findViewById(R.id.purchase_name_1_tv);
    	tv_purchase_name_2 = (TextView)findViewById(R.id.purchase_name_2_tv);
    	tv_purchase_name_3 = (TextView)findViewById(R.id.purchase_name_3_tv);
    	tv_purchase_name_4 = (TextView)findViewById(R.id.purchase_name_4_tv);
    	tv_purchase_name_5 = (TextView)findViewById(R.id.purchase_name_5_tv);
    	
    	tv_purchase_price_1 = (TextView)findViewById(R.id.purchase_price_1_tv);
    	tv_purchase_price_2 = (TextView)findViewById(R.id.purchase_price_2_tv);
    	tv_purchase_price_3 = (TextView)findViewById(R.id.purchase_price_3_tv);
    	tv_purchase_price_4 = (TextView)findViewById(R.id.purchase_price_4_tv);
    	tv_purchase_price_5 = (TextView)findViewById(R.id.purchase_price_5_tv);
    	
    	
    	// Bought-mark images, one per item; fillValues shows each one in place of its price once
    	// that item is bought.
    	iv_1 = (ImageView)findViewById(R.id.purchase_price_1_iv);
    	iv_2 = (ImageView)findViewById(R.id.purchase_price_2_iv);
    	iv_3 = (ImageView)findViewById(R.id.purchase_price_3_iv);
    	iv_4 = (ImageView)findViewById(R.id.purchase_price_4_iv);
    	iv_5 = (ImageView)findViewById(R.id.purchase_price_5_iv);
    	iv_6 = (ImageView)findViewById(R.id.purchase_price_6_iv);
    	iv_6_icon = (ImageView)findViewById(R.id.purchase_movie_iv);
    	
    	tv_description_1 = (TextView)findViewById(R.id.purchase_description_1_tv);
    	tv_description_2 = (TextView)findViewById(R.id.purchase_description_2_tv);
    	

    	rl_purchase_1 = (RelativeLayout)findViewById(R.id.purchase_rl_1);
    	rl_purchase_2 = (RelativeLayout)findViewById(R.id.purchase_rl_2);
    	rl_purchase_3 = (RelativeLayout)findViewById(R.id.purchase_rl_3);
    	rl_purchase_4 = (RelativeLayout)findViewById(R.id.purchase_rl_4);
    	rl_purchase_5 = (RelativeLayout)findViewById(R.id.purchase_rl_5);
    	rl_purchase_6 = (RelativeLayout)findViewById(R.id.purchase_rl_6);
    	
    	ll_video_section = (LinearLayout)findViewById(R.id.purchase_video_ll); 
    	
    	// All rows share onClick, which tells them apart by view id.
    	rl_purchase_1.setOnClickListener(this);
    	rl_purchase_2.setOnClickListener(this);
    	rl_purchase_3.setOnClickListener(this);
    	rl_purchase_4.setOnClickListener(this);
    	rl_purchase_5.setOnClickListener(this);
    	rl_purchase_6.setOnClickListener(this);
    	
    	tv_description_2 = (TextView)findViewById(R.id.purchase_description_2_tv);
    	
    	
    }
    
    /**
     * Resolves the video section into one of four looks. It is hidden when video is not supported
     * or any purchase is bought. Otherwise it shows the iv_6 image when the video was already
     * shown, the progress bar while loading, or the movie icon once loading is over.
     */
    private void configureVideoSection()
    {
    	if(!Purchaser.isVideoSupported(this) || Purchaser.isAnyPurchaseBought(this))
    	{
    		ll_video_section.setVisibility(View.GONE);
    	}
    	else
    	{
    		ll_video_section.setVisibility(View.VISIBLE);
    		
            if(Purchaser.isVideoShowed(this))
            {
            	iv_6.setVisibility(View.VISIBLE);
            	iv_6_icon.setVisibility(View.INVISIBLE);
            	pb_video.setVisibility(View.INVISIBLE);
            }
            else
            {
            	if(video_loading_now)
            	{
                	iv_6.setVisibility(View.INVISIBLE);
                	iv_6_icon.setVisibility(View.INVISIBLE);
                	pb_video.setVisibility(View.VISIBLE);            		
            	}
            	else
            	{

                	iv_6.setVisibility(View.INVISIBLE);
                	iv_6_icon.setVisibility(View.VISIBLE);
                	pb_video.setVisibility(View.INVISIBLE);
            	}
            }
    	}
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Registered before the first redraw, so any later status change calls back into this
    	// activity.
    	Purchaser.setPurchaseListener(this);
    	
    	// Redraws at once from the current Purchaser state rather than waiting for a callback.
    	onPurchaserUpdateUI();
    	configureVideoSection();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
		// Passing null detaches this activity as the listener while it is not in the foreground.
		Purchaser.setPurchaseListener(null);
    }


	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.purchase_rl_1:
			// Row n buys item n, the same number fillValues and priceForPurchase use for that row.
			Purchaser.buy(this, 1);
			break;
		case R.id.purchase_rl_2:
			Purchaser.buy(this, 2);
			break;
		case R.id.purchase_rl_3:
			Purchaser.buy(this, 3);
			break;
		case R.id.purchase_rl_4:
			Purchaser.buy(this, 4);
			break;
		case R.id.purchase_rl_5:
			Purchaser.buy(this, 5);
			break;
		default:
			break;
		}
		
	}
    
	@Override
	public Context onPurchaserContext() {
		// The application context is returned rather than the activity, so it outlives this
		// screen.
		return this.getApplicationContext();
	}

	@Override
	public void onPurchaserUpdateUI() {
		// While purchasing, the wait overlay covers the whole list and the mini progress bar is
		// hidden. Otherwise the list shows, and the mini bar appears only in STATUS_LOADING.
		if(Purchaser.getStatus() == Purchaser.STATUS_PURCHASING)
		{
			rl_wait.setVisibility(View.VISIBLE);
			sv.setVisibility(View.INVISIBLE);
			pb_mini.setVisibility(View.INVISIBLE);
		}
		else
		{
			rl_wait.setVisibility(View.INVISIBLE);
			sv.setVisibility(View.VISIBLE);
			if(Purchaser.getStatus() == Purchaser.STATUS_LOADING)
				pb_mini.setVisibility(View.VISIBLE);
			else
				pb_mini.setVisibility(View.INVISIBLE);
			
			// Prices and bought marks are refreshed on every update outside purchasing, so a
			// status change after a purchase shows the new mark.
			fillValues(1, tv_purchase_price_1, iv_1);
			fillValues(2, tv_purchase_price_2, iv_2);
			fillValues(3, tv_purchase_price_3, iv_3);
			fillValues(4, tv_purchase_price_4, iv_4);
			fillValues(5, tv_purchase_price_5, iv_5);
			
			//set second description
			tv_description_2.setText(getString(R.string.tv_inapp_description2, Purchaser.priceForPurchase(3)));
			
		}
		
	}
	
	/**
	 * For item id, shows either its bought image or its price text; after this call the two views
	 * are never visible together.
	 */
	private void fillValues(int id, TextView tv, ImageView iv)
	{		
		if(Purchaser.isPurchaseBought(id))
		{
			tv.setVisibility(View.INVISIBLE);
			iv.setVisibility(View.VISIBLE);										
		}													
		else
		{
			tv.setVisibility(View.VISIBLE);
			tv.setText(Purchaser.priceForPurchase(id));										
			iv.setVisibility(View.INVISIBLE);										
		}
	}
	
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
