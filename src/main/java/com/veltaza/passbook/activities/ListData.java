/*
 * Main list screen of the password book: it shows the categories and, for the chosen category or a
 * text search, their items. A tapped item expands to show its decrypted password, and it can also
 * be copied, edited, deleted, added or sorted. Most state lives in the shared data class
 * (categories, open category, search results, profile), plus the static mode and searchNow flags,
 * which survive a recreated activity; onCreate rebuilds the screen from them. In portrait the
 * category list slides away to show items through goNext and goBack, while in landscape it stays
 * beside them. Editing and syncing run in other screens started for a result, and settings, backup
 * and donate finish with Login's result codes. A Yandex banner is tried first with an AdMob
 * fallback, and the lists' bottom margins follow the banner height.
 */
package com.veltaza.passbook.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.veltaza.passbook.Appraiter;
import com.veltaza.passbook.CryptoAesMaster;
import com.veltaza.passbook.LogUtils;
import com.veltaza.passbook.Logic;
import com.veltaza.passbook.LogicSettings;
import com.veltaza.passbook.R;
import com.veltaza.passbook.Util;
import com.veltaza.passbook.data;
import com.veltaza.passbook.inapp.Purchaser;
import com.veltaza.passbook.objects.Category;
import com.veltaza.passbook.objects.Item;
import com.veltaza.passbook.sync.LogicDropbox;
import com.veltaza.passbook.sync.SyncStatusListener;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

import java.util.ArrayList;

public class ListData extends BaseActivity implements View.OnClickListener, SyncStatusListener
{
	/**
	 * Both adapters attach themselves to their ListView in their constructors and read the shared
	 * data directly, so every change to data must be followed by notifyDataSetChanged on whichever
	 * adapter shows it.
	 */
	CategoryAdapter cat_adapter;
	ItemAdapter item_adapter;
	LayoutInflater mInflater;
	
	/**
	 * Kept so goNext and goBack can switch which options are visible; they stay null until
	 * onCreateOptionsMenu has run, which is why those methods check for null first.
	 */
	MenuItem menuItemAddCategory;
	MenuItem menuItemAddItem;
	MenuItem menuItemMore;
	MenuItem menuItemSearch;
	
	/**
	 * Returned by CategoryAdapter for rows after the last category.
	 */
	RelativeLayout menuView;
	
	/**
	 * Static, so the search state and the view or edit mode outlive a recreated activity in the
	 * same process; onCreate reads both to restore the screen, and onScreenSleep resets them.
	 */
	static boolean searchNow;
	static int mode = ListData.MenuViewMode;
	/**
	 * Set when the sync setup screen is opened; onStart consumes it to start a sync once the user
	 * comes back.
	 */
	boolean needSyncDataWhenResumeIfSyncOn = false;
	
	/**
	 * True while portrait shows the category list; goNext clears it and goBack sets it again. It
	 * also decides which options onCreateOptionsMenu hides and whether ItemAdapter shows any rows.
	 */
	boolean viewCategory = true;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	final int RequestCodeEditCategory = 5;
	final int RequestCodeEditItem = 6;
	final int RequestCodeSyncStatus = 7;
	final int RequestCodeSyncView = 8;
	
	/**
	 * Ids of context menu entries, matched in the switch of onContextItemSelected; the values are
	 * all distinct, as that switch requires.
	 */
	final int ContextMenuEditCategory = 1;
	final int ContextMenuDeleteCategory = 2;
	final int ContextMenuItemView = 4;
	final int ContextMenuItemEdit = 5;
	final int ContextMenuItemDelete = 6;
	final int ContextMenuItemCopyPassword = 7;
	
	/**
	 * Options menu ids. MenuEditMode and MenuViewMode also serve as the values held in mode.
	 */
	final static int MenuAdd = 1;
	final static int MenuEditMode = 2;
	final static int MenuViewMode = 3;
	final static int MenuAddItem = 4;
	final static int MenuMore = 5;
	final static int MenuSearch = 6;
	
	
	Button b_more;
	Button b_add_item;
	Button b_done;
	Button b_search;
	Button b_sort;
	Button b_add_category;
	Button b_fake_advertisement;
	
	ListView lv_cats;
	ListView lv_items;
	
	RelativeLayout rl_title;
	RelativeLayout rl_for_ads;
	EditText edit_search;
	ImageView iv_title;
	TextView tv_title;
	View v_between_data_and_ads;
	
	/**
	 * Position in getCurrentItems of the row expanded to show its password, or -1 for none. Every
	 * change to the list or its order resets it, so it never ends up pointing at a different item.
	 */
	int itemOpen = -1;
	/**
	 * Extra rows CategoryAdapter counts after the categories. At zero the list holds only
	 * categories, and the click branches for the search and add rows are not reached.
	 */
	int addedCells = 0;
	
	AdView admobAdView;
	BannerAdView yandexAdView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate, so the flag is already true while the base class runs its own
		// creation; clickInfo passes it on to the About screen.
		finishIfScreenSleep = true;
		
		super.onCreate(savedInstanceState);
		
		setPortrateOrientationIfNeed();
		
		//это окно невозможно сделать снимок
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		// Reset to 1 here and incremented each time this screen starts another screen.
		Util.LIST_DATA_FINISH_INDICATOR = 1;
		setContentView(R.layout.list_data);
		
		//*********************************
		//*****************buttons
		//*********************************
		b_more = (Button)findViewById(R.id.b_list_data_more);
		b_more.setOnClickListener(this);
		b_add_item = (Button)findViewById(R.id.b_list_data_add);
		b_add_item.setOnClickListener(this);
		b_add_category = (Button)findViewById(R.id.b_list_data_add_category);
		b_add_category.setOnClickListener(this);
		b_done = (Button)findViewById(R.id.b_list_data_done);
		b_done.setOnClickListener(this);
		b_search = (Button)findViewById(R.id.b_list_data_search);
		b_search.setOnClickListener(this);
		b_sort = (Button)findViewById(R.id.b_list_data_sort);
		b_sort.setOnClickListener(this);
				
		lv_cats = (ListView)findViewById(R.id.list_list_data_1);
		lv_items = (ListView)findViewById(R.id.list_list_data_2);
		
		lv_cats.setVerticalScrollBarEnabled(false);
		lv_items.setVerticalScrollBarEnabled(false);
		
		rl_title = (RelativeLayout)findViewById(R.id.rl_list_data_title);
		rl_for_ads = (RelativeLayout)findViewById(R.id.rl_for_ads);
		
		iv_title = (ImageView)findViewById(R.id.iv_list_data_title);
		tv_title = (TextView)findViewById(R.id.tv_list_data_title);
		
		v_between_data_and_ads = findViewById(R.id.view_list_data_bottom);
		
		b_fake_advertisement = (Button) findViewById(R.id.b_list_data_fake_advertisement);
		b_fake_advertisement.setOnClickListener(this);
		
		edit_search = (EditText)findViewById(R.id.edit_list_data_search);
		// No suggestions, so the keyboard offers none for the search text.
		edit_search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		edit_search.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each keystroke re-runs the search over the shared data. The category list is
				// refreshed too, because in landscape it dims categories that have no match.
				Logic.searchByText(edit_search.getText().toString());
				// The results change, so an expanded row would point at another item.
				itemOpen = -1;
				
				item_adapter.notifyDataSetChanged();
				cat_adapter.notifyDataSetChanged();
			}
		});
		
		mInflater = LayoutInflater.from(this);
		
		lv_cats.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In landscape a category tap swaps the item list shown beside it, so the expanded
				// row is closed first.
				if (isLandscape()) itemOpen = -1;
				
				// Positions below the category count are categories: in view mode the tap opens
				// the category, in edit mode it opens the category editor. The next position is
				// the search row and any later one the add row; these rows exist only when
				// addedCells is above zero.
				if (position < data.categories.size())
				{
					if (mode == MenuViewMode) goNext(position);
					else clickEditCategory(position);
				}
				else
				if (position == data.categories.size())
				{
					if (isLandscape() == false) clickSearch();
				}
				else clickAddCategory();
			}});
		
		lv_cats.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Stores the pressed category and returns false, so the ListView goes on to open
				// the context menu registered for it. The extra rows return true, which consumes
				// the press and shows no menu.
				if (position < data.categories.size())
				{
					cat_adapter.setLongPosition(position);
					return false;
				}
				else
				{
					return true;
				}
			}});
		
		lv_items.setOnItemClickListener(new ListView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap on a row opens it. A tap on the open row closes it and may prompt for a
				// rating through Appraiter. A position equal to the item count is the add row.
				ArrayList<Item> items = getCurrentItems();
				
				if (position < items.size())
				{
					if (itemOpen != position)
					{
						itemOpen = position;
						item_adapter.notifyDataSetChanged();
					}
					else
					{
						itemOpen = -1;
						item_adapter.notifyDataSetChanged();
						
						Appraiter.likeIfNeed(ListData.this, logger);
					}
				}
				else
				if (position == items.size())
				{
					clickAddItem();
				}
			}});
		
		lv_items.setOnItemLongClickListener(new ListView.OnItemLongClickListener()
		{
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				ArrayList<Item> items = getCurrentItems();
				if (position < items.size())
				{
					// Same pattern as the category list: the position is stored for
					// onCreateContextMenu before the menu is built.
					item_adapter.setLongPosition(position);
					return false;
				}
				else
				{
					return true;
				}
			}});
		
		// Keeps the keyboard closed when the screen opens, even though the search field exists.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		cat_adapter = new CategoryAdapter(this, lv_cats);
		item_adapter = new ItemAdapter(this, lv_items);
		// Long presses on either list open the menu built in onCreateContextMenu.
		registerForContextMenu(lv_cats);
		registerForContextMenu(lv_items);
		
		setUpSortButtonStyle();
		
		// Restores the category that was open before the activity was recreated. goNext toggles,
		// so for a category that is already set it clears data.category, and the reassignment puts
		// it back. Example: data.category is categories[2]; goNext(2) sets it to null and switches
		// to the item list, then the next line restores categories[2].
		if (data.category != null)
		{
			if (isLandscape() == false && searchNow == false)
			{
				//данная сторонница активити наставлена на какой-то определенной категории
				
				int pos = data.categories.indexOf(data.category);
				if (pos != -1)
				{
					goNext(pos);
					data.category = data.categories.get(pos);
				}
			}
		}
		
		// A search that was running resumes, with an empty query field.
		if (searchNow) goNext(-1);
		
		// clickEditCategories toggles, so mode is first set back to view. The call then switches
		// to edit mode and also shows the edit-mode buttons.
		if (mode == MenuEditMode)
		{
			//восстанавливаем режим редактирования
			mode = MenuViewMode;
			clickEditCategories();
		}
		
		
		update_title();
		
		
		admobAdView = findViewById(R.id.adView);
		yandexAdView = findViewById(R.id.yandexAdView);

		//===========================
		//ads
		//===========================
		if (data.allowShowAdsOnListData(this))
		{
			// The Yandex banner is tried first; the AdMob view stays hidden unless that load
			// fails.
			admobAdView.setVisibility(View.INVISIBLE);
			yandexAdView.setVisibility(View.VISIBLE);
			
			// The size comes from the ad container's width at this point, before the first layout
			// pass.
			yandexAdView.setAdSize(getYandexAdSize());
			
			yandexAdView.setAdUnitId("YOUR_YANDEX_AD_UNIT_ID");
			
			BannerAdEventListener eventListener = new BannerAdEventListener() {
				
				@Override
				public void onAdLoaded() {
					
					// The callback can arrive after the screen has gone, so the view is checked
					// before it is used.
					if (yandexAdView != null)
					{
						//версия андроида >= 4.2
						if (isDestroyed()) yandexAdView.destroy();
						else
						{
							//реклама загрузилась, подстраиваем списки под высоту баннера
							int h = yandexAdView.getHeight();
							configureListsLayout(h);
						}
					}
				}
				
				@Override
				public void onAdFailedToLoad(AdRequestError adRequestError) {
					
					yandexAdView.setVisibility(View.GONE);
					
					admobAdView.setVisibility(View.VISIBLE);
					
					Log.i("Yads", "onAdFailedLoad");
					
					// Reserves 50 dp for the AdMob banner; at density 2 this is 100 px.
					int h = (int) (50 * getResources().getDisplayMetrics().density);
					configureListsLayout(h);
					
					// AdMob loads only if data records that it was initialized. Otherwise the
					// space stays reserved but empty.
					if (data.admobAdWasInitialized)
					{
						AdRequest admobAdRequest = new AdRequest.Builder().build();
						admobAdView.loadAd(admobAdRequest);
					}
				}
				
				@Override
				public void onAdClicked() {}
				
				@Override
				public void onLeftApplication() {}
				@Override
				public void onReturnedToApplication() {}
				@Override
				public void onImpression(ImpressionData impressionData) {}
			};
			yandexAdView.setBannerAdEventListener(eventListener);
			
			com.yandex.mobile.ads.common.AdRequest adRequest = new com.yandex.mobile.ads.common.AdRequest.Builder().build();
			
			yandexAdView.loadAd(adRequest);
		}
		else
		{
			// No ads: the container and the divider line are removed, and the lists reach the
			// bottom of the screen.
			admobAdView.setVisibility(View.INVISIBLE);
			yandexAdView.setVisibility(View.INVISIBLE);
			
			rl_for_ads.setVisibility(View.GONE);
			v_between_data_and_ads.setVisibility(View.GONE);
			
			configureListsLayout(0);
		}
	}
	
	/**
	 * Gives the ad container height h, places the divider line directly above it and lifts the
	 * lists above both. When h is positive, 1 dp is added to leave room for the line. Example at
	 * density 3 with h = 150: container 150 px, line margin 150, list margin 153. With h = 0,
	 * everything sits at the bottom.
	 */
	private void configureListsLayout(int h)
	{
		{
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) rl_for_ads.getLayoutParams();
			l.height = h;
			rl_for_ads.setLayoutParams(l);
		}
		
		//линия между данными и рекламным окном
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) v_between_data_and_ads.getLayoutParams();
		l.bottomMargin = h;
		v_between_data_and_ads.setLayoutParams(l);
		
		if (h > 0) h+= (int)(1 * getResources().getDisplayMetrics().density);
		
		// Landscape keeps both lists in one wrapper, so only the wrapper's margin is set. In
		// portrait each list gets the margin.
		if (isLandscape())
		{
			LinearLayout ll = findViewById(R.id.layout_list_data_for_listviews);
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)ll.getLayoutParams();
			rl.bottomMargin = h;
			ll.setLayoutParams(rl);
		}
		else
		{
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)lv_cats.getLayoutParams();
			rl.bottomMargin = h;
			lv_cats.setLayoutParams(rl);
			
			RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams)lv_items.getLayoutParams();
			rl2.bottomMargin = h;
			lv_items.setLayoutParams(rl2);
		}
	}

	/**
	 * Converts the container width to dp for a sticky banner. Example: before layout the width is
	 * 0, so a 1080 px screen at density 2.625 gives 1080 / 2.625 = 411.43, rounded to 411 dp.
	 */
	private BannerAdSize getYandexAdSize()
	{
		// Calculate the width of the ad
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		
		int adWidth = rl_for_ads.getWidth();
		//ширина может быть 0 - тогда берем ширину экрана
		if (adWidth == 0) adWidth = displayMetrics.widthPixels;
		
		float density = displayMetrics.density;
		
		int adWidthDp = Math.round(adWidth / density);
		
		return BannerAdSize.stickySize(this, adWidthDp);
	}

	/**
	 * Items behind both the list rows and every position-based action. Outside a search with an
	 * open category, it is that category's own list, so positions match the adapter exactly.
	 * Otherwise it is the search results, or a new empty list when none exist.
	 */
	private ArrayList<Item> getCurrentItems()
	{
		ArrayList<Item> result;
		if (searchNow == false && data.category != null)
		{
			result = data.category.items;
		}
		else
		{
			if (data.searchItems != null)
			{
				result = data.searchItems;
			}
			else
			{
				//пустой список вместо null
				result = new ArrayList<Item>();
			}
		}
		
		return result;
	}
	
	/**
	 * Shows the saved sort on the button. Any value other than alphabetical or date ascending gets
	 * the date-descending icon.
	 */
	private void setUpSortButtonStyle()
	{
		int sort = LogicSettings.getSort1(this);
		
		if (sort == LogicSettings.SortAlphavit)
		{
			b_sort.setBackgroundResource(R.drawable.sort_alphavit);
		}
		else
		if (sort == LogicSettings.SortDateAsc)
		{
			b_sort.setBackgroundResource(R.drawable.sort_date_asc);
		}
		else
		{
			b_sort.setBackgroundResource(R.drawable.sort_date_desc);
		}
	}
	
	private boolean isLandscape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Draws category rows straight from data.categories; getItem and getItemId are not used. It
	 * also keeps the position of the last long-pressed row for the context menu.
	 */
	private class CategoryAdapter extends BaseAdapter
	{
		Context context;
		private class Category_view
		{
			ImageView iv;
			TextView tv1;
			TextView tv2;
			ImageButton b;
		}
		
		CategoryAdapter(Context context, ListView lv)
		{
			this.context = context;
			lv.setAdapter(this);
			// One shared delete listener; the row position travels in the button's tag.
			dcl = new DeleteClickListener();
			notifyDataSetChanged();
		}
		
		public void setLongPosition(int longPosition)
		{
			this.longposition = longPosition;
		}
		
		public int getLongPosition()
		{
			return longposition;
		}
		
		int longposition;
		
		private DeleteClickListener dcl;
		
		public int getCount()
		{
			// With no category list loaded, the list is empty.
			if (data.categories != null)
			{
				//строки с надписью Add Category и Search добавочные
				return data.categories.size() + addedCells;
			}
			else return 0;
		}
		
		@Override
		public Object getItem(int pos) {return null;}
		
		@Override
		public long getItemId(int pos) {return 0;}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Rows past the categories return menuView. Recycled views without a holder tag are
			// inflated afresh below, so a view with no tag is never filled as a category.
			if (position >= data.categories.size())
			{
				return menuView;
			}
			
			Category_view holder;
			if (convertView != null && convertView.getTag() != null)
			{
				holder = (Category_view) convertView.getTag();
			}
			else
			{
				convertView = mInflater.inflate(R.layout.row_category, null);
	
				holder = new Category_view();
				
				holder.iv = (ImageView) convertView.findViewById(R.id.imageview_row_category);
				holder.tv1 = (TextView) convertView.findViewById(R.id.tv_row_category_name);
				holder.tv2 = (TextView) convertView.findViewById(R.id.tv_row_category_count);
				holder.b = (ImageButton) convertView.findViewById(R.id.button_row_category_delete);
				holder.b.setOnClickListener(dcl);
				
				convertView.setTag(holder);
			}
			
			//***********************
			//найдем нужную категорию
			//***********************
			Category entry = data.categories.get(position);
			
			boolean isDisabled = false;
			
			// In landscape the open category gets the pressed background. During a search with
			// results and no open category, categories without a matching item get the empty
			// background and are marked disabled, which dims their text below. Otherwise the
			// background depends on whether the category has an image and on the mode.
			if (isLandscape())
			{
				if (data.category == entry)
				{
					//активная категория
					if (entry.image.length() > 0) convertView.setBackgroundResource(R.drawable.row_category_p);
					else convertView.setBackgroundResource(R.drawable.row_full_p);
				}
				else
				if (data.category == null && searchNow && data.searchItems.size() > 0 && data.categoriesOfSearchItems.contains(entry) == false)
				{
					isDisabled = true;
					
					if (entry.image.length() > 0) convertView.setBackgroundResource(R.drawable.emty_view_cat);
					else convertView.setBackgroundResource(R.drawable.emty_view_cat);
				}
				else if (entry.image.length() > 0)
				{
					if (mode == MenuViewMode) convertView.setBackgroundResource(R.drawable.row_category);
					else convertView.setBackgroundResource(R.drawable.row_category2);
				}
				else
				{
					if (mode == MenuViewMode) convertView.setBackgroundResource(R.drawable.row_full);
					else convertView.setBackgroundResource(R.drawable.row_item);
				}
			}
			else
			{
				if (entry.image.length() > 0)
				{
					if (mode == MenuViewMode) convertView.setBackgroundResource(R.drawable.row_category);
					else convertView.setBackgroundResource(R.drawable.row_category2);
				}
				else
				{
					if (mode == MenuViewMode) convertView.setBackgroundResource(R.drawable.row_full);
					else convertView.setBackgroundResource(R.drawable.row_item);
				}
			}
			
			//***********************
			//text color
			//***********************
			if (isDisabled)
			{
				//по-идее проверку на landscape можно не выполнять
				holder.tv1.setTextColor(Color.rgb(0, 45, 0));
				holder.tv2.setTextColor(Color.rgb(0, 45, 0));
			}
			else
			{
				holder.tv1.setTextColor(Color.BLACK);
				holder.tv2.setTextColor(Color.BLACK);
			}
			
			// The margins below are given in dp and converted with the screen density.
			float dp = getResources().getDisplayMetrics().density;
			
			if (position >= data.categories.size())
			{
				//добавляем menu item
				if (position == data.categories.size())
				{
					//search
					holder.tv1.setText(R.string.menu_search);
						
					holder.b.setBackgroundResource(R.drawable.search_n);
					holder.b.setClickable(false);
					holder.b.setVisibility(View.VISIBLE);
					holder.b.setFocusable(false);
					holder.b.setImageDrawable(null);
					
					RelativeLayout.LayoutParams pm = (RelativeLayout.LayoutParams)holder.tv1.getLayoutParams();
					pm.setMargins(0, 0, (int)(50 * dp), 0);
					holder.tv1.setLayoutParams(pm);
						
					holder.iv.setVisibility(View.INVISIBLE);
					
					holder.tv2.setText("");
				}
				else
				{
					//add category
					holder.tv1.setText(R.string.menu_add_category);
						
					holder.b.setBackgroundResource(R.drawable.plus_item_n);
					holder.b.setClickable(false);
					holder.b.setVisibility(View.VISIBLE);
					holder.b.setFocusable(false);
					holder.b.setImageDrawable(null);
					
				    RelativeLayout.LayoutParams pm = (RelativeLayout.LayoutParams)holder.tv1.getLayoutParams();
				    pm.setMargins(0, 0, (int)(50 * dp), 0); //маргин справа нужен возле кнопки удаления
				    holder.tv1.setLayoutParams(pm);
						
				    holder.iv.setVisibility(View.INVISIBLE);
						
				    holder.tv2.setText("");
				}
					
			}
			else
			{
				// A category row shows the delete icon. The label is indented 54 dp past the icon
				// when the category has one, and always kept 50 dp clear of the delete button on
				// the right.
				holder.b.setBackgroundResource(R.drawable.delete_cat);
				holder.b.setClickable(true);
				
				if (entry.getImageResource(context) > 0)
				{
					holder.iv.setVisibility(View.VISIBLE);
					holder.iv.setImageResource(entry.getImageResource(context));
					holder.iv.setBackgroundDrawable(holder.iv.getBackground());
					
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)holder.tv1.getLayoutParams();
					p.setMargins((int)(54 * dp), 0, (int)(50 * dp), 0);
					holder.tv1.setLayoutParams(p);
				}
				else
				{
					holder.iv.setVisibility(View.INVISIBLE);
					
					RelativeLayout.LayoutParams pm = (RelativeLayout.LayoutParams)holder.tv1.getLayoutParams();
				    pm.setMargins(0, 0, (int)(50 * dp), 0); //маргин справа нужен возле кнопки удаления
				    holder.tv1.setLayoutParams(pm);
				}
				
				//set data
				holder.b.setTag(position);
				holder.tv1.setText(entry.name);
				holder.b.setFocusable(false);
				
				// View mode shows the item count and hides delete; edit mode shows delete and no
				// count.
				if (mode == MenuViewMode)
				{
					holder.tv2.setText("" + entry.items.size());
					holder.b.setVisibility(View.INVISIBLE);
				}
				else
				{
					holder.tv2.setText("");
					holder.b.setVisibility(View.VISIBLE);
				}
			}
			
			holder.tv1.invalidate();
			return convertView;
		}
		
		private class DeleteClickListener implements View.OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				clickDeleteCategory(v);
			}
		}
	}
	
	/**
	 * Draws the rows of getCurrentItems. The expanded row shows the decrypted password and a
	 * delete button in place of edit.
	 */
	private class ItemAdapter extends BaseAdapter
	{
		/**
		 * Stays -1 until a long press records a row.
		 */
		int longposition = -1;
		
		ActionListener alistener;
		
		public void setLongPosition(int longPosition)
		{
			this.longposition = longPosition;
		}
		
		public int getLongPosition()
		{
			return longposition;
		}
		
		/**
		 * Edit mode shows no rows. Landscape shows items while searching or with a category open;
		 * portrait shows them only after the category list has been left. Example: portrait,
		 * category open with 7 items, gives 7.
		 */
		public int getCount()
		{
			if (mode != MenuEditMode)
			{
				if (isLandscape())
				{
					if (searchNow == false && data.category == null)
					{
						return 0;
					}
					else
					{
						return getCurrentItems().size();
					}
				}
				else
				{
					if (viewCategory) return 0;
					else return getCurrentItems().size();
				}
			}
			else return 0;
		}
		
		@Override
		public Object getItem(int pos) {return null;}
		
		@Override
		public long getItemId(int pos) {return 0;}
		
		private class Item_view
		{
			RelativeLayout rl;
			
			TextView tvn;
			TextView tvd;
			TextView tvp;
			ImageButton b;
		}
		
		ItemAdapter(Context context, ListView lv)
		{
			alistener = new ActionListener();
			lv.setAdapter(this);
		}
		
		public View getView (int position, View convertView, ViewGroup parent)
		{
			Item_view holder;
			if (convertView != null && convertView.getTag() != null)
			{
				holder = (Item_view) convertView.getTag();
			}
			else
			{
				convertView = mInflater.inflate(R.layout.row_item, null);
				
				holder = new Item_view();
				
				holder.tvn = (TextView) convertView.findViewById(R.id.tv_row_item_name);
				holder.tvd = (TextView) convertView.findViewById(R.id.tv_row_item_description);
				holder.tvp = (TextView) convertView.findViewById(R.id.tv_row_item_password);
				holder.b = (ImageButton) convertView.findViewById(R.id.button_row_item_action);
				holder.rl = (RelativeLayout) convertView.findViewById(R.id.rl_tv_row_item_name);
				holder.b.setOnClickListener(alistener);
				
				convertView.setTag(holder);
				
				convertView.setBackgroundResource(R.drawable.row_item_n);
			}
			
			// The tag holds the position for ActionListener. It is set on every bind, because
			// views are recycled.
			holder.b.setTag(position);
			holder.b.setFocusable(false);
			
			// A position at or past the item count draws the add row, with the name area hidden
			// and a plus icon that is not clickable.
			if (position >= getCurrentItems().size())
			{
				//row item add new item
				holder.tvn.setText("");
				holder.tvd.setText("");
				holder.rl.setVisibility(View.INVISIBLE);
				holder.b.setImageResource(R.drawable.plus_item_n);
				holder.b.setClickable(false);
			}
			else
			{
				Item item = getCurrentItems().get(position);
				
				holder.tvn.setText(item.name);
				holder.tvd.setText(item.loginAndDescriptionOneString());
				
				if (position != itemOpen)
				{
					//row item
					holder.rl.setVisibility(View.INVISIBLE);
					holder.b.setImageResource(R.drawable.edit_item);
					// Cleared, so a recycled view that showed a password does not keep it.
					holder.tvp.setText("");
				}
				else
				{
					//open row item
					holder.rl.setVisibility(View.VISIBLE);
					holder.b.setImageResource(R.drawable.delete_item);
					// Decrypted each time the open row is drawn, with the profile password as the
					// key.
					holder.tvp.setText(CryptoAesMaster.decrypt(ListData.this, item.password, data.profile.password));
				}
				
				float dp = getResources().getDisplayMetrics().density;
				
				// With a description, the name sits 5.5 dp from the top, above it; without one, 11
				// dp, so the name sits alone. Example at density 2: 11 px against 22 px.
				if (holder.tvd.getText().length() > 0)
				{
					RelativeLayout.LayoutParams p =  (RelativeLayout.LayoutParams)holder.tvn.getLayoutParams();
				    p.setMargins((int)(15 * dp), (int)(5.5 * dp), (int)(55 * dp), 0);
				    holder.tvn.setLayoutParams(p);
				}
				else
				{
				    RelativeLayout.LayoutParams p =  (RelativeLayout.LayoutParams)holder.tvn.getLayoutParams();
				    p.setMargins((int)(15 * dp), (int)(11 * dp), (int)(55 * dp), 0);
				    holder.tvn.setLayoutParams(p);
				}
				
				holder.b.setClickable(true);
			}
			
			return convertView;
		}
		
		/**
		 * The row button changes meaning with the row: on the add row it adds, on the open row
		 * (delete icon) it deletes, and otherwise (edit icon) it edits.
		 */
		private class ActionListener implements View.OnClickListener
		{
			@Override
			public void onClick(View v)
			{
				Integer tag = (Integer) v.getTag();
				
				if (tag == getCurrentItems().size()) clickAddItem();
				else
				if (itemOpen == tag) clickDeleteItem(tag);
				else clickEditItem(tag);
			}
		}
	}
	
	
    /**
     * Builds the menu for the row recorded by the long-press listener, which runs first. Item
     * menus get copy, view or hide, edit and delete. The view entry reads "view" when no row is
     * open and "hide" when any row is open.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v == lv_cats)
		{
			menu.setHeaderTitle(data.categories.get(cat_adapter.getLongPosition()).name);
			menu.add(0, ContextMenuEditCategory, 0, getString(R.string.menu_edit));
			if (data.categories.get(cat_adapter.getLongPosition()) != null)
			{
				menu.add(0, ContextMenuDeleteCategory, 0, getString(R.string.menu_delete));
			}
		}
		else
		if (v == lv_items)
		{
			ArrayList<Item> currentItems = getCurrentItems();
			menu.setHeaderTitle(currentItems.get(item_adapter.getLongPosition()).name);
			menu.add(0, ContextMenuItemCopyPassword, 0, getString(R.string.menu_copy_password_to_clipboard));
			if (itemOpen == -1)
			{
				menu.add(0, ContextMenuItemView, 0, getString(R.string.menu_view_password));
			}
			else
			{
				menu.add(0, ContextMenuItemView, 0, getString(R.string.menu_hide_password));
			}
			menu.add(0, ContextMenuItemEdit, 0, getString(R.string.menu_edit));
			menu.add(0, ContextMenuItemDelete, 0, getString(R.string.menu_delete));
		}
	}
    
    @Override
    public void onResume()
    {
    	LogUtils.customText(this, "ListData onResume");
    	super.onResume();
    }
    
    @Override
    public void onPause()
    {
    	LogUtils.customText(this, "ListData onPause");
    	super.onPause();
    }
    
    /**
     * Runs on every stop, including when another screen opens over this one.
     */
    @Override
    public void onStop()
    {
    	super.onStop();
    	
    	//проверяем, нужно ли отправить данные
		LogicDropbox.checkSendData(getApplicationContext());
    }
    
    
    /**
     * Also returns to view mode and the category list. mode and searchNow are static, so otherwise
     * the next onCreate would restore the old state.
     */
    @Override
    public void onScreenSleep()
    {
    	super.onScreenSleep();
    	
    	//сбрасываем состояние списка
    	itemOpen = -1;
    	mode = MenuViewMode;
    	searchNow = false;
    	data.category = null;
    }
    
    /**
     * Non-null while the blocking sync dialog is up; the sync callbacks and the back key check it.
     */
    ProgressDialog syncWait = null;
	
	/**
	 * No dialog appears when stopSyncData returns true and no sync is due (flag unset, not
	 * connected, or sync off). Otherwise, if the flag is set, it is cleared and a sync is started.
	 * In every case that reaches the else branch, a dialog waits for onSyncDataFinish. Example:
	 * coming back from sync setup with sync connected and on shows the dialog and starts the sync.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (LogicDropbox.stopSyncData(this, this) && (needSyncDataWhenResumeIfSyncOn == false || LogicDropbox.getState(this) != LogicDropbox.STATE_CONNECTED || LogicDropbox.isSyncDataOn(this) == false))
		{
			syncWait = null;
		}
		else
		{
			if (needSyncDataWhenResumeIfSyncOn)
			{
				needSyncDataWhenResumeIfSyncOn = false;
				// The listener is set before syncData starts, so an early callback reaches this
				// screen.
				LogicDropbox.setSyncDataListener(this);
				
				LogicDropbox.checkSendData(getApplicationContext());
				
				LogicDropbox.syncData(getApplicationContext(), logger);
			}
			
			//ждем окончания синхронизации
			syncWait = ProgressDialog.show(this, getString(R.string.tv_loading), "", true, false);
			syncWait.setMessage(getString(R.string.menu_synchronization));
			// Back presses still reach onKeyDown, which dismisses the dialog and closes the
			// screen.
			syncWait.setCancelable(false);
			
			LogicDropbox.setSyncDataListener(this);
		}
	}
	
	@Override
	public void onDestroy()
	{
		// The database is closed here as well as on the exit paths.
		Logic.closeDB();
		// The banner's listener refers to this screen.
		yandexAdView.destroy();
		
		super.onDestroy();
    }
    
    /**
     * Sync callbacks may arrive on another thread, so the work is posted to the UI thread. The
     * first finish reloads the data and redraws both lists.
     */
    @Override
	public void onSyncDataFinish()
	{
    	runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
				LogUtils.sync_data_finish(ListData.this);
				if (syncWait != null) //если вызов этого метода придет дважды, то 2й раз не дисмисс
				{
					syncWait.dismiss();
					syncWait = null;
					
					Logic.loadData(ListData.this);
					cat_adapter.notifyDataSetChanged();
					item_adapter.notifyDataSetChanged();
				}
			}
    	});
	}
    
    /**
     * Shows the progress appended to the sync label, such as 40%. Ignored once the dialog is gone.
     */
    @Override
	public void onSyncDataCompletionPercent(final int percent)
	{
    	runOnUiThread(new Runnable()
    	{
			@Override
			public void run()
			{
				if (syncWait != null)
				{
					String textProgress = getString(R.string.menu_synchronization) + " " + percent + "%";
					syncWait.setMessage(textProgress);
				}
			}
    	});
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
		{
			case ContextMenuEditCategory:
				clickEditCategory(cat_adapter.getLongPosition());
				return true;
			// Deletion asks for confirmation first. The message gains a second sentence when the
			// category still holds items.
			case ContextMenuDeleteCategory:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				final Category cat = data.categories.get(cat_adapter.getLongPosition());
				
				builder.setMessage( cat.items.size() == 0 ? getString(R.string.dialog_delete_category1) : getString(R.string.dialog_delete_category1)+" "+getString(R.string.dialog_delete_category2));
				builder.setTitle(cat.name);
				builder.setIcon(android.R.drawable.ic_delete);
				builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The open category (landscape shows it beside the list) is closed with it.
						if (data.category == cat)
						{
							itemOpen = -1;
							data.category = null;
						}
						Logic.deleteCategory(ListData.this, cat);
						cat_adapter.notifyDataSetChanged();
						item_adapter.notifyDataSetChanged();
					}
				});
				builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {}
				});
				builder.show();
				return true;
			case ContextMenuItemDelete:
				clickDeleteItem(item_adapter.getLongPosition());
				return true;
			case ContextMenuItemEdit:
				clickEditItem(item_adapter.getLongPosition());
				return true;
			// Opens or closes the long-pressed row, like a tap.
			case ContextMenuItemView:
				int id = item_adapter.getLongPosition();
				
				if (itemOpen != id)
				{
					itemOpen = id;
				}
				else
				{
					itemOpen = -1;
				}
				
				item_adapter.notifyDataSetChanged();
					
				return true;
			case ContextMenuItemCopyPassword:
				clickCopyPassword(item_adapter.getLongPosition());
				return true;
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
    }

	/**
	 * The menu items are kept in fields for goNext and goBack. The category view shows add
	 * category, search and more; the item view shows only add item.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		menuItemAddCategory = menu.add(0, MenuAdd, 0, getString(R.string.menu_add_category)).setIcon(android.R.drawable.ic_menu_add);
		menuItemAddItem = menu.add(0, MenuAddItem, 0, getString(R.string.menu_add_item)).setIcon(android.R.drawable.ic_menu_add);
		menuItemSearch = menu.add(0, MenuSearch, 0, getString(R.string.menu_search)).setIcon(android.R.drawable.ic_menu_search);
		menuItemMore = menu.add(0, MenuMore, 0, getString(R.string.menu_more)).setIcon(android.R.drawable.ic_menu_more);
		
		if (viewCategory)
		{
			menuItemAddItem.setVisible(false);
		}
		else
		{
			menuItemAddCategory.setVisible(false);
			menuItemMore.setVisible(false);
			menuItemSearch.setVisible(false);
		}
		
		return super.onCreateOptionsMenu(menu);
    }
	
	/**
	 * Both mode ids toggle edit mode through the same method. Always reports the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MenuEditMode) clickEditCategories();
		else
		if (item.getItemId() == MenuViewMode) clickEditCategories();
		else
		if (item.getItemId() == MenuAdd) clickAddCategory();
		else
		if (item.getItemId() == MenuAddItem) clickAddItem();
		else
		if (item.getItemId() == MenuMore) clickMore();
		else
		if (item.getItemId() == MenuSearch) clickSearch();
		
		return true;
	}

	
	/**
	 * The fake advertisement button leads to the donate flow.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == b_more) clickMore();
		else if (v == b_add_category) clickAddCategory();
		else if (v == b_add_item) clickAddItem();
		else if (v == b_done) clickEditCategories();
		else if (v == b_search) clickSearch();
		else if (v == b_sort) clickSort();
		else if (v == b_fake_advertisement) clickDonate();
	}
	
	//position == -1 - переход в режим поиска
	public void goNext(int position)
	{
		// Switches to the item view. A category position toggles data.category: tapping the open
		// category clears it, which in landscape empties the item list. In portrait the header
		// buttons change to add item and sort.
		viewCategory = false;
		if (position != -1)
		{
			if (data.category == data.categories.get(position)) data.category = null;
			else
			{
				data.category = data.categories.get(position);
			}
			
			if (isLandscape() == false)
			{
				b_more.setVisibility(View.INVISIBLE);
				b_search.setVisibility(View.INVISIBLE);
				b_add_item.setVisibility(View.VISIBLE);
				b_sort.setVisibility(View.VISIBLE);
			}
			else
			{
				// In landscape a running search is re-run after the category changes.
				if (searchNow) Logic.searchByText(edit_search.getText().toString());
				cat_adapter.notifyDataSetChanged();
			}
		}
		else //search
		{
			// Search: the title gives way to the query field, and the keyboard is requested 100 ms
			// later through mHandler. Portrait drops the open category, so getCurrentItems returns
			// search results.
			searchNow = true;
			
			if (isLandscape() == false) data.category = null;
			
			rl_title.setVisibility(View.INVISIBLE);
			edit_search.setVisibility(View.VISIBLE);
			edit_search.setText("");
			mHandler.postDelayed(mShowInputMethodTask, 100);
			
			if (isLandscape()) cat_adapter.notifyDataSetChanged();
			else
			{
				b_search.setVisibility(View.INVISIBLE);
				b_more.setVisibility(View.INVISIBLE);
				b_add_item.setVisibility(View.VISIBLE);
				b_sort.setVisibility(View.VISIBLE);
			}
		}
		
		// Portrait slides the category list out and limits the options menu to add item.
		if (isLandscape() == false)
		{
			lv_cats.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_left_out));
			lv_cats.setVisibility(View.INVISIBLE);
	
			if (menuItemAddCategory != null) //может быть нет прямой ссылки, если нет menu системной кнопки
			{
				menuItemAddCategory.setVisible(false);
				menuItemSearch.setVisible(false);
				menuItemAddItem.setVisible(true);
				menuItemMore.setVisible(false);
			}
		}
		
		update_title();
		item_adapter.notifyDataSetChanged();
	}
	
	public void goBack()
	{
		// Leaves search and the item view and clears the open category. Portrait slides the
		// categories back and restores their buttons and options.
		edit_search.setVisibility(View.INVISIBLE);
		rl_title.setVisibility(View.VISIBLE);
		searchNow = false;
		viewCategory = true;
		data.category = null;
		
		if (isLandscape() == false)
		{
			lv_cats.setVisibility(View.VISIBLE);
			lv_cats.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_right_in));
			cat_adapter.notifyDataSetChanged();
			
			if (menuItemAddCategory != null) //может быть нет прямой ссылки, если нет menu системной кнопки
			{
				menuItemAddCategory.setVisible(true);
				menuItemAddItem.setVisible(false);
				menuItemMore.setVisible(true);
				menuItemSearch.setVisible(true);
			}
			
			b_add_item.setVisibility(View.INVISIBLE);
			b_sort.setVisibility(View.INVISIBLE);
			b_more.setVisibility(View.VISIBLE);
			b_search.setVisibility(View.VISIBLE);
		}
		else
		{
			//здесь нужно перерисовать, чтобы восстановить белые фоны ячеек категорий
			item_adapter.notifyDataSetChanged();
			cat_adapter.notifyDataSetChanged();
		}
		
		update_title();
	}
	
	/**
	 * Back is handled in steps. A running sync dialog closes the whole screen with RESULT_OK;
	 * otherwise edit mode ends, or an open row closes, or the item view or a landscape search
	 * returns to categories. Only at the category list does it close the database, set RESULT_OK
	 * and let the default handling go on.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (syncWait != null)
			{
				syncWait.dismiss();
				syncWait = null;
				
				setResult(RESULT_OK);
				finish();
				return true;
			}
			
			if (mode == MenuEditMode)
			{
				clickEditCategories();
				return true;
			}
			
			if (viewCategory == false)
			{
				if (itemOpen >= 0)
				{
					itemOpen = -1;
					item_adapter.notifyDataSetChanged();
					
					Appraiter.likeIfNeed(this, logger);
					return true;
				}
				
				goBack();
				return true;
			}
			
			if (isLandscape() && edit_search.getVisibility() == View.VISIBLE)
			{
				goBack();
				return true;
			}
			
			Logic.closeDB();
			setResult(RESULT_OK);
		}
		
        return super.onKeyDown(keyCode, event);
    }

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		
		if (requestCode == RequestCodeEditCategory)
		{
			// data.category was set only to hand the category to the editor, so it is cleared
			// whatever the result.
			data.category = null;
			
			if (resultCode == RESULT_OK) cat_adapter.notifyDataSetChanged();
		}
		
		if (requestCode == RequestCodeEditItem)
		{
			if (resultCode == RESULT_OK)
			{
				// Search results are rebuilt so an edited or added item shows with its current
				// values.
				if (searchNow)
				{
					Logic.searchByText(edit_search.getText().toString());
				}
				
				item_adapter.notifyDataSetChanged();
				cat_adapter.notifyDataSetChanged();
			}
			else if (Util.isManufacturerSamsung() && Build.VERSION.SDK_INT == Build.VERSION_CODES.R)
			{
				//могла измениться категория итема
				item_adapter.notifyDataSetChanged();
				cat_adapter.notifyDataSetChanged();
			}
		}
		
		// If the status screen answers OK, the sync setup screen opens next; its close code
		// finishes this screen too.
		if (requestCode == RequestCodeSyncStatus)
		{
			if (resultCode == RESULT_OK)
			{
				startActivityForResult(new Intent(this, SyncView.class), RequestCodeSyncView);
			}
		}
		
		if (requestCode == RequestCodeSyncView && resultCode == SyncView.ResultCodeNeedClose)
		{
			finish();
		}
	}
	
	
	/**
	 * Portrait with an open category shows the category's name flush left, without the icon.
	 * Otherwise the app name shows with the icon and a 20 dp margin, for example 40 px at density
	 * 2.
	 */
	private void update_title()
	{
		if (data.category != null && isLandscape() == false)
		{
			iv_title.setVisibility(View.INVISIBLE);
			tv_title.setText(data.category.name);
			
			RelativeLayout.LayoutParams p =(RelativeLayout.LayoutParams)tv_title.getLayoutParams();
		    p.leftMargin = 0;
		    tv_title.setLayoutParams(p);
		}
		else
		{
			iv_title.setVisibility(View.VISIBLE);
			tv_title.setText(R.string.app_name);
			
			RelativeLayout.LayoutParams p =(RelativeLayout.LayoutParams)tv_title.getLayoutParams();
			float dp = getResources().getDisplayMetrics().density;
		    p.leftMargin = (int)(20 * dp);
		    tv_title.setLayoutParams(p);
		}
	}
	
	/**
	 * The dialog opens on the saved order; date descending is preselected for any other value.
	 * Choosing the order already saved only closes the dialog. A new order is saved, the items are
	 * resorted, the open row is closed because positions move, and the button icon is updated.
	 * Example: saved alphabetical, tap entry 1, and date ascending is saved and applied.
	 */
	private void clickSort()
	{
		String [] items = new String[] {
				getString(R.string.menu_sort_alphavit),
				getString(R.string.menu_sort_date_asc),
				getString(R.string.menu_sort_date_desc)
		};
		
		//zero based
		int selectedItem = 2;
		if (LogicSettings.getSort1(this) == LogicSettings.SortAlphavit) selectedItem = 0;
		else
		if (LogicSettings.getSort1(this) == LogicSettings.SortDateAsc) selectedItem = 1;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.menu_sort)
        .setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
				boolean sortChanged;
            	
				if (item == 0)
				{
					sortChanged = LogicSettings.getSort1(ListData.this) != LogicSettings.SortAlphavit;
					
					if (sortChanged)
					{
						LogicSettings.setSort1(ListData.this, LogicSettings.SortAlphavit);
					}
					
					if (sortChanged)
					{
						Logic.sortItems(ListData.this, null);
						itemOpen = -1;
						item_adapter.notifyDataSetChanged();
						setUpSortButtonStyle();
					}
					
					dialog.dismiss();
				}
				else
				if (item == 1)
				{
					sortChanged = LogicSettings.getSort1(ListData.this) != LogicSettings.SortDateAsc;
					
					if (sortChanged)
					{
						LogicSettings.setSort1(ListData.this, LogicSettings.SortDateAsc);
					}
					
					if (sortChanged)
					{
						Logic.sortItems(ListData.this, null);
						itemOpen = -1;
						item_adapter.notifyDataSetChanged();
						setUpSortButtonStyle();
					}
					
					dialog.dismiss();
				}
				else
				if (item == 2)
				{
					sortChanged = LogicSettings.getSort1(ListData.this) != LogicSettings.SortDateDesc;
				
					if (sortChanged)
					{
						LogicSettings.setSort1(ListData.this, LogicSettings.SortDateDesc);
					}
					
					if (sortChanged)
					{
						Logic.sortItems(ListData.this, null);
						itemOpen = -1;
						item_adapter.notifyDataSetChanged();
						setUpSortButtonStyle();
					}
					
					dialog.dismiss();
				}
            }
        });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Dialog positions map in order to the switch below. Position 5 reads donate after any
	 * purchase and remove ads before one.
	 */
	private void clickMore()
	{
		String [] items = new String[] {
				getString(R.string.menu_edit_categories),
				getString(R.string.menu_synchronization),
				getString(R.string.menu_settings),
				getString(R.string.menu_backup),
				getString(R.string.menu_export),
				getString(Purchaser.isAnyPurchaseBought(getApplicationContext()) ? R.string.menu_donate : R.string.button_remove_ads),
				getString(R.string.menu_info)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.app_name)
        .setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                switch (item)
				{
				case 0: // editCategories
					clickEditCategories();
					break;
				case 1: // synchronization
					clickSynchronization();
					break;
				case 2: // settings
					clickSettings();
					break;
				case 3: // backup
					clickBackup();
					break;
				case 4: // export
					clickExport();
					break;
				case 5: // donate
					clickDonate();
					break;
				case 6: // info
					clickInfo();
					break;
				}
            }
        });
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void clickInfo()
	{
		Intent intent = new Intent(ListData.this, About.class);
		intent.putExtra("finishIfScreenSleep", finishIfScreenSleep);
		startActivity(intent);
		Util.LIST_DATA_FINISH_INDICATOR++;
	}
	
	/**
	 * Donate, backup and settings each close the database and finish with one of Login's result
	 * codes.
	 */
	private void clickDonate()
	{
		Logic.closeDB();
		
		//возвращаем код покупки в предыдущее активити
		setResult(Login.ResultCodeDonate);
		finish();
	}
	
	/**
	 * Builds the export text with the profile password and offers it through the chooser to apps
	 * that accept plain text.
	 */
	private void clickExport()
	{
		if (data.profile != null)
		{
			String pass = Logic.exportString(this, data.profile.password);
			
	        Intent sendIntent = new Intent(Intent.ACTION_SEND);
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
	        sendIntent.putExtra(Intent.EXTRA_TEXT, pass);
	        sendIntent.setType("text/plain");
	        startActivity(Intent.createChooser(sendIntent, "Email sending..."));
		}
		else
		{
			//перестраховка: профиль не загружен
			Logic.closeDB();
			finish();
		}
	}
	
	private void clickBackup()
	{
		Logic.closeDB();
		
		setResult(Login.ResultCodeBackup);
		finish();
	}
	
	private void clickSettings()
	{	
		Logic.closeDB();
		
		setResult(Login.ResultCodeSettings);
		finish();
	}
	
	/**
	 * The intent carries only the edit flag. The chosen category is handed over in data.category,
	 * which onActivityResult clears when the editor returns.
	 */
	private void clickEditCategory(int pos)
	{
		Intent intent = new Intent(this, EditCategory.class);
		intent.putExtra("edit", true);
		data.category = data.categories.get(pos);
		
		startActivityForResult(intent, RequestCodeEditCategory);
		Util.LIST_DATA_FINISH_INDICATOR++;
	}
	
	/**
	 * Called from a row's delete button, whose tag holds the row position set in getView.
	 * Confirming clears the open row and the open category before the delete.
	 */
	private void clickDeleteCategory(View v)
	{
		int pos = (Integer) v.getTag();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final Category cat = data.categories.get(pos);
		
		builder.setMessage( cat.items.size() == 0 ? getString(R.string.dialog_delete_category1) : getString(R.string.dialog_delete_category1)+" "+getString(R.string.dialog_delete_category2));
		builder.setTitle(cat.name);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				//чтобы избежать состояния, когда itemOpen указывает на несуществующий item
				itemOpen = -1;
				data.category = null;
				Logic.deleteCategory(ListData.this, cat);
				cat_adapter.notifyDataSetChanged();
				item_adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}
	
	/**
	 * With sync connected and on, the status screen opens for a result. Otherwise the setup screen
	 * opens, and needSyncDataWhenResumeIfSyncOn makes onStart start a sync on return.
	 */
	private void clickSynchronization()
	{
		if (LogicDropbox.getState(this) == LogicDropbox.STATE_CONNECTED && LogicDropbox.isSyncDataOn(this))
		{
			Util.LIST_DATA_FINISH_INDICATOR++;
			startActivityForResult(new Intent(this, SyncStatusView.class), RequestCodeSyncStatus);
		}
		else
		{
			Util.LIST_DATA_FINISH_INDICATOR++;
			needSyncDataWhenResumeIfSyncOn = true;
			startActivity(new Intent(ListData.this, SyncView.class));
		}
	}
	
	/**
	 * Toggles between view and edit mode. Entering edit mode ends any search first and swaps the
	 * header to done and add category. Leaving clears the open category and, in landscape, brings
	 * back add item and sort.
	 */
	private void clickEditCategories()
	{
		if (mode == MenuViewMode)
		{
			if (searchNow) goBack();
			
			mode = MenuEditMode;
			cat_adapter.notifyDataSetChanged();
			
			b_more.setVisibility(View.INVISIBLE);
			b_search.setVisibility(View.INVISIBLE);
			b_done.setVisibility(View.VISIBLE);
			b_add_category.setVisibility(View.VISIBLE);
			
			b_add_item.setVisibility(View.INVISIBLE);
			b_sort.setVisibility(View.INVISIBLE);
		}
		else
		if (mode == MenuEditMode)
		{
			mode = MenuViewMode;
			data.category = null;
			
			cat_adapter.notifyDataSetChanged();
			
			b_done.setVisibility(View.INVISIBLE);
			b_add_category.setVisibility(View.INVISIBLE);
			b_more.setVisibility(View.VISIBLE);
			b_search.setVisibility(View.VISIBLE);
			
			if (isLandscape())
			{
				b_add_item.setVisibility(View.VISIBLE);
				b_sort.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void clickAddCategory()
	{
		Intent intent = new Intent(this, EditCategory.class);
		intent.putExtra("edit", false);
		startActivityForResult(intent, RequestCodeEditCategory);
		Util.LIST_DATA_FINISH_INDICATOR++;
	}
	
	/**
	 * Closes any open row first. With a category open, the editor opens directly; otherwise the
	 * user picks a category. With no categories loaded at all, the database is closed and the
	 * screen finishes.
	 */
	private void clickAddItem()
	{
		if (itemOpen != -1)
		{
			itemOpen = -1;
			item_adapter.notifyDataSetChanged();
		}
		
		if (data.category != null)
		{
			Intent intent = new Intent(this, EditItemPro.class);
			intent.putExtra("edit", false);
			startActivityForResult(intent, RequestCodeEditItem);
			Util.LIST_DATA_FINISH_INDICATOR++;
		}
		else
		if (data.categories != null)
		{
			// Choice positions follow the order of data.categories, so the tapped index picks the
			// category.
			String [] itemsName = new String[data.categories.size()];
			for (int i = 0; i < data.categories.size(); i++) itemsName[i] = data.categories.get(i).name;
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
	    	.setTitle(R.string.title_select_category)
	        .setItems(itemsName, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int item)
	            {
	            	//data.categoryForAdding используется в добавлении айтема
					data.categoryForAdding = data.categories.get(item);
					
					Intent intent = new Intent(ListData.this, EditItemPro.class);
					intent.putExtra("edit", false);
					startActivityForResult(intent, RequestCodeEditItem);
					Util.LIST_DATA_FINISH_INDICATOR++;
	            }
	        });
			
			AlertDialog alert = alertDialog.create();
			alert.show();
		}
		else
		{
			Logic.closeDB();
			
			finish();
		}
	}
	
	/**
	 * Closes any open row, then opens the editor with the item in data.item. A row past the end of
	 * the list does nothing.
	 */
	private void clickEditItem(int row)
	{
		if (itemOpen != -1)
		{
			itemOpen = -1;
			item_adapter.notifyDataSetChanged();
		}
		
		Intent intent = new Intent(this, EditItemPro.class);
		intent.putExtra("edit", true);
		
		if (getCurrentItems().size() > row)
		{
			data.item = getCurrentItems().get(row);
		
			startActivityForResult(intent, RequestCodeEditItem);
			
			Util.LIST_DATA_FINISH_INDICATOR++;
		}
	}
	
	/**
	 * After deleting, the open row is closed and a running search is re-run, so the result list no
	 * longer holds the item.
	 */
	private void clickDeleteItem(int pos)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		final Item item = getCurrentItems().get(pos);
		
		builder.setMessage(getString(R.string.dialog_delete_item));
		builder.setTitle(item.name);
		builder.setIcon(android.R.drawable.ic_delete);
		builder.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				Logic.deleteItem(ListData.this, item);
				itemOpen = -1;
				
				if (searchNow)
				{
					Logic.searchByText(edit_search.getText().toString());
				}
				
				item_adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}
	
	/**
	 * Places the decrypted password on the system clipboard as plain text.
	 */
	private void clickCopyPassword(int pos)
	{
		Item item = getCurrentItems().get(pos);
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		clipboard.setText(CryptoAesMaster.decrypt(this, item.password, data.profile.password));
	}
	
	/**
	 * The visibility of the query field decides whether search opens or closes.
	 */
	private void clickSearch()
	{
		if (edit_search.getVisibility() == View.INVISIBLE) goNext(-1);
		else
		{
			goBack();
		}
	}
	
	/**
	 * Delays the keyboard request made in goNext.
	 */
	private Handler mHandler = new Handler();
	protected void showInputMethod()
	{
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null) mgr.showSoftInput(edit_search, 0);
	}
	
	private Runnable mShowInputMethodTask = new Runnable()
	{
		public void run()
		{
			showInputMethod();
		}
	};

	/**
	 * Gives the sync listener interface this activity.
	 */
	@Override
	public Activity getActivity()
	{
		return this;
	}
}
