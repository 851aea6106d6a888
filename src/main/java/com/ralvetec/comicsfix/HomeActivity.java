/*
 * Runs the app's home screen: the first time it is created in the process for a guest, it shows a
 * sign-in prompt, and otherwise it builds the left menu and asks the server for home data, or
 * offers the offline library when there is no connection. Results from HomeAsyncTask and
 * DataGateAsyncTask return through onDataLoad, which branches on the method name. The home data is
 * then turned into a banner pager, added as the list header, and a list of horizontal shelves, all
 * filtered by the stored age rating. That rating can be changed only after a parental password is
 * set or matched. An offline shelf built from downloaded books lets the user delete one book or
 * all of them. Login, signup, logout and cache clearing all end by finishing this activity and
 * starting a fresh one.
 */
package com.ralvetec.comicsfix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvetec.comicsfix.data.GlobalData;
import com.ralvetec.comicsfix.data.HomeStorage;
import com.ralvetec.comicsfix.data.ReadingListStorage;
import com.ralvetec.comicsfix.net.DataGate;
import com.ralvetec.comicsfix.net.DataGateAsyncTask;
import com.ralvetec.comicsfix.net.HomeAsyncTask;
import com.ralvetec.comicsfix.utils.ImageLoader;
import com.ralvetec.comicsfix.utils.Utils;
import com.ralvetec.comicsfix.view.DepthPageTransformer;
import com.ralvetec.comicsfix.view.LeftSlideHider;
import com.ralvetec.comicsfix.view.SimpleTextListAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the DataGateCallback for every request it starts, so all server replies arrive in
 * onDataLoad and are told apart by their method string.
 */
@SuppressLint({ "InflateParams", "ViewHolder" })
public class HomeActivity extends BillingActivity implements DataGateAsyncTask.DataGateCallback
{
  // Request codes for startActivityForResult; onActivityResult branches on them.
  private static final int REQUEST_LOGIN = 1;
  private static final int REQUEST_SIGNUP = 2;
  // Result code that onActivityResult, under REQUEST_LOGIN, treats as a request to open the signup
  // screen.
  public static final int RESULT_DO_SIGNUP = 101;
  
  // Static, so it lasts across instances in the same process: only the first HomeActivity created
  // shows the sign-in prompt, and the instances started after login, logout or cache clearing skip
  // it.
  private static boolean isFirstTime = true;
  
  // Tag put on the offline shelf's cover list in getView, so refreshOfflineShelf can find that row
  // with findViewWithTag.
  private final String C_OFFLINE = "offline";

  // Last reply of the home screen request; null until it arrives. onActivityResult reads null as
  // "nothing loaded yet" and then starts the home as a guest.
  private JSONObject homeData = null;

  private ListView leftMenu;
  private View leftMenuIcon;
  private TextView ageTextView;
  
  private ListView categoryListView;

  private ProgressBar progressBar;
  private Typeface tf;

  // Covers use imageLoader, whose cache checkImageCache clears; banners use imageLoaderBanner.
  private ImageLoader imageLoader = null;
  private ImageLoader imageLoaderBanner = null;

  private BannerAdapter bannerAdapter;
  private HomeDataAdapter homeAdapter;

  // Null until the first banner layout is built, which is why onPause and onResume check it.
  private BannerTimer bannerTimer;

  private ViewPager bannerViewPager;

  private boolean isDataLoaded = false;

  private int menuAfterLoad = -1;
  // String resource ids in menu order. A tapped row's position indexes this array directly, so it
  // must match the list given to the adapter.
  private int[] menuIds = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Must come before setContentView, since Android accepts window features only before content
    // is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.activity_home);

    categoryListView = (ListView) findViewById(R.id.home_category_listview);
    progressBar = (ProgressBar) findViewById(R.id.home_progress_bar);
    leftMenuIcon = findViewById(R.id.home_left_icon);
    leftMenu = (ListView) findViewById(R.id.home_left_menu);
    ageTextView = (TextView) findViewById(R.id.home_age_icon);

    // Made before checkImageCache, which clears this loader's cache.
    imageLoader = new ImageLoader(this, 100, true, true);
    imageLoaderBanner = new ImageLoader(this, 200, false, false);

    tf = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
    ageTextView.setTypeface(tf);

    checkImageCache();
    
    // A guest on the first create gets a modal prompt. Menu and home loading wait until the prompt
    // is answered, or until login returns cancelled.
    if (isFirstTime && !GlobalData.isUserLoggedin(this))
    {
      showSignInDialog();
    }
    else
    {
      initMenu();
      initHome();
    }
    // Cleared even when the prompt is shown, so instances started later go straight to the menu.
    isFirstTime = false;
  }
  
  private void initHome()
  {
    // Without a connection no request is sent; only the offline-library dialog appears.
    if (Utils.isOnline(this))
    {
      requestHomeData();
      // User details are fetched only when logged in, because requestUserInfo reads the uid from
      // stored user info.
      if (GlobalData.isUserLoggedin(this))
      {
        requestUserInfo();
      }
    }
    else
    {
      startOfflineLibrary();
    }
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev)
  {
    // A touch to the right of an open menu closes it, and the event is still dispatched. Example:
    // with a 300-pixel menu, a tap at x=500 hides the menu and still reaches the views under it.
    if (leftMenu.getVisibility() == View.VISIBLE && ev.getX() > leftMenu.getWidth())
    {
      leftMenu.setVisibility(View.GONE);
    }
    return super.dispatchTouchEvent(ev);
  }

  // Runs on every onResume as well as at startup, so the login icon and the menu entries follow
  // the current login state after returning from other screens.
  private void initMenu()
  {
    View loginIcon = findViewById(R.id.home_login_icon);
    // The header login icon shows only for guests; logged-in users see logout in the menu.
    if (!GlobalData.isUserLoggedin(this))
    {
      loginIcon.setVisibility(View.VISIBLE);
      loginIcon.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class), REQUEST_LOGIN);
        }
      });
    }
    else
    {
      loginIcon.setVisibility(View.GONE);
    }

    ((ImageView) leftMenuIcon).setImageResource(R.drawable.home_header_menu_icon);
    leftMenuIcon.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        if (leftMenu.getVisibility() == View.VISIBLE)
          leftMenu.setVisibility(View.GONE);
        else
          leftMenu.setVisibility(View.VISIBLE);
      }
    });

    // Logged-in users get nine entries and guests seven. home_menu_empty has no case in
    // onMenuSelect, so tapping it only closes the menu.
    if (GlobalData.isUserLoggedin(this))
    {
      menuIds = new int[] { 
          R.string.home_menu_bookmarks, R.string.home_menu_reading_list,
          R.string.home_menu_history,
          R.string.home_menu_offline_lib, R.string.home_menu_search,
          R.string.home_menu_browse, R.string.home_menu_clear_cache, R.string.home_menu_empty, R.string.home_menu_logout };
    }
    else
    {
      menuIds = new int[] { R.string.home_menu_history,
          R.string.home_menu_offline_lib, R.string.home_menu_search,
          R.string.home_menu_browse, R.string.home_menu_clear_cache, R.string.home_menu_empty, R.string.home_menu_login };
    }

    // Built from menuIds in the same order, so row i shows the label of menuIds[i].
    List<String> menuList = new ArrayList<String>();
    for (int i = 0; i < menuIds.length; i++)
    {
      menuList.add(getString(menuIds[i]));
    }
    leftMenu.setAdapter(new SimpleTextListAdapter(this, menuList));
    leftMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {
        onMenuSelect(menuIds[position]);
      }
    });

    // Refreshes the age label. Once home data exists this also rebuilds shelves and banners under
    // the stored age.
    onAgeChange();
    ageTextView.setTypeface(tf);
    ageTextView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        showAgeDialog();
      }
    });

    // The search icon goes through onMenuSelect, so it also closes the left menu.
    findViewById(R.id.home_search_icon).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        onMenuSelect(R.string.home_menu_search);
      }
    });

    new LeftSlideHider(leftMenu);
  }

  // Dispatches on the string resource id, not on the row position. Logout and cache clearing ask
  // for confirmation first, and the menu is hidden whatever was chosen.
  private void onMenuSelect(int menuId)
  {
    switch (menuId)
    {
      case R.string.home_menu_bookmarks:
      {
        startActivity(new Intent(this, BookmarksActivity.class));
        break;
      }
      case R.string.home_menu_reading_list:
      {
        startActivity(new Intent(this, ReadingListActivity.class));
        break;
      }
      case R.string.home_menu_history:
      {
        startActivity(new Intent(this, HistoryActivity.class));
        break;
      }
      case R.string.home_menu_offline_lib:
      {
        startActivity(new Intent(this, OfflineLibraryActivity.class));
        break;
      }
      case R.string.home_menu_search:
      {
        startActivity(new Intent(this, SearchActivity.class));
        break;
      }
      case R.string.home_menu_browse:
      {
        startActivity(new Intent(this, BrowseActivity.class));
        break;
      }
      case R.string.home_menu_logout:
      {
        logout();
        break;
      }
      case R.string.home_menu_login:
      {
        // The outcome is handled under REQUEST_LOGIN in onActivityResult.
        startActivityForResult(new Intent(this, LoginActivity.class), REQUEST_LOGIN);
        break;
      }
      case R.string.home_menu_clear_cache:
      {
        clearCache();
        break;
      }
    } 
    leftMenu.setVisibility(View.GONE);
  }

  private void checkImageCache()
  {
    if (Utils.isOnline(this))
    {
      // Example: a last clean 25 hours ago gives a difference of 90,000,000 ms, which is above
      // DAY_IN_MILLIS (86,400,000), so the cache is cleared.
      long lastDate = GlobalData.getLastCleanDate(this);
      long now = new Date().getTime();
      // Clears at most once a day, and only while online, so
      // covers stay available offline.
      if (now - lastDate > DateUtils.DAY_IN_MILLIS)
      {
        imageLoader.clearCache();
        // Saving the current time starts a new 24-hour window.
        GlobalData.setLastCleanDate(this, now);
      }
    }
  }

  private void showSignInDialog()
  {
    // Not cancelable, so it closes only through one of its two buttons, and each button dismisses
    // it.
    final View view = LayoutInflater.from(this).inflate(R.layout.alert_signin, null);
    final AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false)
        .show();

    view.findViewById(R.id.asi_signin).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dialog.dismiss();
        // If login is cancelled before home data exists, onActivityResult falls back to loading
        // the home as a guest.
        startActivityForResult(new Intent(HomeActivity.this, LoginActivity.class),
            REQUEST_LOGIN);
      }
    });

    view.findViewById(R.id.asi_skip_signin).setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        dialog.dismiss();
        // Skipping signs nobody in; the menu and home load in guest mode.
        initMenu();
        initHome();
      }
    });
  }

  /**
   * ************** Age config dialog ******************
   */
  private void showAgeDialog()
  {
    // Read once when the dialog opens. Null means no parental password is stored yet, so the first
    // entry becomes the password.
    final String password = GlobalData.getParentPassword(this);

    // Shown on a wrong password. Its logout button clears the parental password and user info,
    // then restarts the home screen.
    final AlertDialog.Builder errorBuilder = new AlertDialog.Builder(this);
    errorBuilder.setMessage(R.string.home_forgot_password)
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton("Logout", new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            GlobalData.setParentPassword(HomeActivity.this, null);
            GlobalData.setUserInfo(HomeActivity.this, null);

            finish();
            startActivity(new Intent(HomeActivity.this, HomeActivity.class));
          }
        });

    final AlertDialog.Builder ageBuilder = new AlertDialog.Builder(this);
    // ages and agesStr are parallel arrays: the stored value at index i is labelled by agesStr[i].
    final String[] ages = new String[] { "0", "5", "7", "10", "12", "15", "18" };
    String[] agesStr = new String[] { getString(R.string.home_age_all), "5+", "7+", "10+", "12+",
        "15+", "18+" };
    // Preselects the stored age. Example: a stored "10" finds index 3, so "10+" starts checked.
    int currIndex = Utils.findItemInArray(ages, GlobalData.getAge(this));
    ageBuilder.setTitle("Select an age rating appropriate for the reader").setSingleChoiceItems(
        agesStr, currIndex, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Stores the plain number. Example: picking "12+" (index 4) stores "12", and
            // onAgeChange then re-filters the shelves and banners.
            String sAge = ages[which];
            GlobalData.setAge(HomeActivity.this, sAge);
            dialog.dismiss();
            onAgeChange();
          }
        });

    // Shown first. OK either sets the password or checks it, and only then does the age list open.
    AlertDialog.Builder pswdBuilder = new AlertDialog.Builder(this);
    final EditText editText = new EditText(this);
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    if (password != null)
    {
      editText.setHint(R.string.home_age_enter_password);
    }
    else
    {
      editText.setHint(R.string.home_age_set_password);
    }
    pswdBuilder.setView(editText).setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            String enteredPassword = editText.getText().toString();
            // No stored password: whatever was typed becomes the password and the age list opens
            // at once.
            if (password == null)
            {
              GlobalData.setParentPassword(HomeActivity.this, enteredPassword);
              ageBuilder.show();
            }
            else
            {
              // An exact, case-sensitive match is required; anything else shows the error dialog.
              if (password.equals(enteredPassword))
              {
                ageBuilder.show();
              }
              else
              {
                errorBuilder.show();
              }
            }
          }
        });

    pswdBuilder.show();
  }

  private void onAgeChange()
  {
    // Example: a stored "15" shows "15+", while "0" becomes "0+" and is replaced by the all-ages
    // string.
    String age = GlobalData.getAge(this) + "+";
    if (age.equals("0+"))
    {
      age = getString(R.string.home_age_all);
    }
    ageTextView.setText(age);

    // Rebuilds the shelves and the banner so the new age filter applies. Before home data with
    // shelves arrives, only the label changes.
    if (homeAdapter != null)
    {
      // homeAdapter is created only after buildHomeLayout found a "post" array in homeData, so
      // homeData is non-null here. setData re-filters the raw array, not the already filtered
      // shelves.
      JSONArray array = homeData.optJSONArray("post");
      homeAdapter.setData(array);
      homeAdapter.notifyDataSetChanged();
      buildBannerLayout();
    }
  }

  /**
   * ******************** Activity results ************************
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    switch (requestCode)
    {
      // OK restarts the activity so it reloads as a logged-in user. RESULT_DO_SIGNUP opens signup.
      // A cancel before any home data loaded starts the home as a guest. A cancel after data
      // loaded leaves the screen as it is.
      case REQUEST_LOGIN:
      {
        if (resultCode == Activity.RESULT_OK)
        {
          // The new instance runs onCreate with isFirstTime already false, so it builds the
          // logged-in menu and requests data without the prompt.
          finish();
          startActivity(new Intent(this, HomeActivity.class));
        }
        else if (resultCode == RESULT_DO_SIGNUP)
        {
          startActivityForResult(new Intent(HomeActivity.this, SignupActivity.class), REQUEST_SIGNUP);
        }
        else if(resultCode == Activity.RESULT_CANCELED && homeData == null)
        {
          initMenu();
          initHome();
        }
        break;
      }
      case REQUEST_SIGNUP:
      {
        // A successful signup restarts the activity in the same way as a successful login.
        if (resultCode == Activity.RESULT_OK)
        {
          finish();
          startActivity(new Intent(this, HomeActivity.class));
        }
        else if (resultCode == Activity.RESULT_CANCELED && homeData == null)
        {
          // Signup (asked for by login) was dismissed before any home data loaded: as a guest.
          initMenu();
          initHome();
        }
        break;
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // Stops banner auto-advance while the screen is hidden; onResume starts it again.
    if (bannerTimer != null)
      bannerTimer.stop();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    
    // Rebuilt on every resume so login state and menu entries match any change made on other
    // screens.
    initMenu();

    if (bannerTimer != null)
      bannerTimer.start();

    // Books downloaded or deleted on other screens show up on the offline shelf when the user
    // returns.
    if (homeAdapter != null)
      homeAdapter.refreshOfflineShelf();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * ******************** Data Gate callbacks ********************
   */
  @Override
  public void onDataLoad(String method, JSONObject data)
  {
    // A null reply for any method counts as a failed connection and brings up the offline-library
    // dialog.
    if (data == null)
    {
      startOfflineLibrary();
    }
    else if (method.equals("webservice_home_screen.php"))
    {
      // Home screen data: the progress bar is hidden and the banner and shelves are built or
      // updated.
      homeData = data;
      progressBar.setVisibility(View.GONE);
      buildHomeLayout();
    }
    else if (method.equals("home_finish"))
    {
      isDataLoaded = true;
      // Final home payload: marked loaded and handed to HomeStorage.
      HomeStorage.setData(data);
    }
    else if (method.equals("webservice_user_detail_by_id.php"))
    {
      // User details are stored first, so requestAppAccess can read the uid from them.
      GlobalData.setUserInfo(this, data);
      requestAppAccess();
    }
    else if (method.equals("webservice_user_permissions.php"))
    {
      // A missing "access" key counts as no access.
      boolean hasAccess = data.optBoolean("access", false);
      GlobalData.setAppAccess(this, hasAccess);
    }
  }

  private void startOfflineLibrary()
  {
    // Its only button opens the offline library; closing the dialog any other way leaves the home
    // screen as it is.
    new AlertDialog.Builder(this).setMessage(R.string.home_msg_offline)
        .setPositiveButton(R.string.home_bnt_offline_library, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            startActivity(new Intent(HomeActivity.this, OfflineLibraryActivity.class));
          }
        }).show();
  }

  /**
   * **************** For left menu **********************
   */
  private void logout()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.home_msg_logout).setNegativeButton(R.string.no, null)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Logout clears the parental password as well as user info, then restarts the home
            // screen as a guest.
            GlobalData.setParentPassword(HomeActivity.this, null);
            GlobalData.setUserInfo(HomeActivity.this, null);

            finish();
            startActivity(new Intent(HomeActivity.this, HomeActivity.class));
          }
        });
    builder.show();
  }

  private void clearCache()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.home_msg_clear_cache).setNegativeButton(R.string.nevermind, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            // Restarts the home screen after GlobalData.clearCache runs, so it is rebuilt from
            // fresh requests.
            GlobalData.clearCache();
            finish();
            startActivity(new Intent(HomeActivity.this, HomeActivity.class));
          }
        });
    builder.show();
  }

  /**
   * ************************** Get Data from GateWay ********************
   */
  private void requestHomeData()
  {
    progressBar.setVisibility(View.VISIBLE);
    JSONObject userInfo = GlobalData.getUserInfo(this);
    // Guests send a null uid to HomeAsyncTask; the reply comes back through onDataLoad.
    String uid = null;
    if (userInfo != null)
      uid = userInfo.optString("uid");
    new HomeAsyncTask(this, uid, this).execute();
    
    if (GlobalData.isUserLoggedin(this))
    {
      // The reading list is synced only for a logged-in user.
      ReadingListStorage.getInstance().syncWithServer();
    }
  }

  private void requestUserInfo()
  {
    progressBar.setVisibility(View.VISIBLE);
    // Requires stored user info; it is called only when isUserLoggedin is true.
    String uid = GlobalData.getUserInfo(this).optString("uid");

    ArrayList<DataGate.Param> params = new ArrayList<DataGate.Param>();
    params.add(new DataGate.Param("uid", uid));
    new DataGateAsyncTask("webservice_user_detail_by_id.php", params, this).execute();
  }

  private void requestAppAccess()
  {
    String uid = GlobalData.getUserInfo(this).optString("uid");

    ArrayList<DataGate.Param> params = new ArrayList<DataGate.Param>();
    params.add(new DataGate.Param("uid", uid));
    params.add(new DataGate.Param("access", "appaccess"));
    new DataGateAsyncTask("webservice_user_permissions.php", params, HomeActivity.this).execute();
  }

  /**
   * ****************** Open book details Or series ****************
   */
  private void showBookOrSeries(JSONObject book)
  {
    // The item's "type" picks the screen: "comicbook" opens book details by nid, "series" opens
    // the collection with nid and title, and any other type does nothing.
    if (book.optString("type").equals("comicbook"))
    {
      Intent intent = new Intent(HomeActivity.this, BookDetailsActivity.class);
      intent.putExtra(BookDetailsActivity.BOOK_ID, book.optString("nid"));
      startActivity(intent);
    }
    else if (book.optString("type").equals("series"))
    {
      Intent intent = new Intent(HomeActivity.this, CollectionActivity.class);
      intent.putExtra("SERIES_ID", book.optString("nid"));
      intent.putExtra("SERIES_NAME", book.optString("title"));
      startActivity(intent);
    }
  }

  private void buildHomeLayout()
  {
    if (homeData != null)
    {
      JSONArray array = homeData.optJSONArray("post");
      if (array != null)
      {
        // First data: the banner header is added before setAdapter, since ListView on older
        // Android versions accepts header views only before an adapter is set.
        if (homeAdapter == null)
        {
          buildBannerLayout();
          homeAdapter = new HomeDataAdapter(array);
          categoryListView.setAdapter(homeAdapter);
        }
        else
        {
          // Later data: the shelves are swapped and the first visible row is kept at its pixel
          // offset, so the list does not jump.
          homeAdapter.setData(array);
          int p = categoryListView.getFirstVisiblePosition();
          View firstView = categoryListView.getChildAt(0);
          if (firstView != null)
          {
            int top = firstView.getTop();
            categoryListView.setSelectionFromTop(p, top);
          }
        }
      }
    }
  }

  /**
   * ******************Build banner *****************
   */
  private void buildBannerLayout()
  {
    JSONArray bannerArr = new JSONArray();
    // Banner candidates come from entry 1 of "post", and shelves start at entry 2 in setData. Only
    // comics with a non-empty field_fp_banner are kept before the age filter.
    JSONArray comicArr = homeData.optJSONArray("post").optJSONObject(1).optJSONArray("comic");
    if (comicArr != null)
    {
      for (int c = 0; c < comicArr.length(); c++)
      {
        String banner = comicArr.optJSONObject(c).optString("field_fp_banner");
        if (banner.length() != 0)
        {
          bannerArr.put(comicArr.optJSONObject(c));
        }
      }
    }
    // The stored age string is parsed as a number, for example "12" becomes 12.
    int age = Integer.parseInt(GlobalData.getAge(this));
    bannerArr = Utils.applyAgeAndAdminFilter(bannerArr, age, "field_age_rating");

    // The first call inflates the header pager, attaches it to the list and starts the timer.
    // Later calls only swap the adapter data.
    if (bannerViewPager == null)
    {
      LinearLayout headerLayout = (LinearLayout) LayoutInflater.from(HomeActivity.this).inflate(
          R.layout.banner_view, null);
      bannerViewPager = (ViewPager) headerLayout.getChildAt(0);
      bannerAdapter = new BannerAdapter(bannerArr, bannerViewPager);
      bannerViewPager.setAdapter(bannerAdapter);
      bannerViewPager.setPageTransformer(false, new DepthPageTransformer());

      categoryListView.addHeaderView(headerLayout);

      bannerTimer = new BannerTimer(bannerViewPager);
      bannerTimer.start();
    }
    else
    {
      bannerAdapter.setData(bannerArr);
      bannerAdapter.notifyDataSetChanged();
    }

    // With no banners left after filtering, the pager is hidden instead of showing an empty
    // header.
    if (bannerArr.length() == 0)
    {
      bannerViewPager.setVisibility(View.GONE);
    }
    else
    {
      bannerViewPager.setVisibility(View.VISIBLE);
    }
  }

  /**
   * ****************** Banner adapter ************************
   */
  class BannerAdapter extends PagerAdapter implements View.OnClickListener
  {
    private JSONArray bannerArr;
    private ViewPager viewPager;

    public BannerAdapter(JSONArray bannerArr, ViewPager viewPager)
    {
      this.bannerArr = bannerArr;
      this.viewPager = viewPager;
    }

    public void setData(JSONArray bannerArr)
    {
      this.bannerArr = bannerArr;
    }

    @Override
    public int getCount()
    {
      // endless paging; no pages when there is no banner
      return bannerArr.length() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      return view == object;
    }

    @Override
    public int getItemPosition(Object object)
    {
      // After setData every page is made again, so no page shows a banner of the old list.
      return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      // Pages repeat over the list. Example: with 3 banners, position 7 shows banner 7 % 3 = 1.
      // When the list is empty, getCount is 0, so no page is created.
      int i = position % bannerArr.length();
      ImageView imageView = new ImageView(HomeActivity.this);
      imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      
      String banner = bannerArr.optJSONObject(i).optString("field_fp_banner");
      String nid = bannerArr.optJSONObject(i).optString("nid");
      // Clicks do not use this tag; onClick finds the banner from the pager's current item.
      imageView.setTag(nid);
      
      banner = Utils.formatUrl(banner);
      imageLoaderBanner.DisplayImage(banner, imageView);
      
      imageView.setOnClickListener(this);
      
      ((ViewPager) container).addView(imageView);
      return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      ((ViewPager) container).removeView((View) object);
      ImageLoader.clearImage((ImageView) object);
    }
    
    @Override
    public void onClick(View v)
    {
      // Opens the banner on the current page. Example: current item 10 with 4 banners gives index
      // 2.
      int index = viewPager.getCurrentItem() % bannerArr.length();
      JSONObject book = bannerArr.optJSONObject(index);
      showBookOrSeries(book);
    }
  }

  /**
   * ******************* Timer for banner **********************
   */
  class BannerTimer implements Runnable
  {
    /**
     * Milliseconds between automatic page turns, eight seconds.
     */
    private final int INTERVAL = 8000;
    private Handler handler;

    private ViewPager viewPager;

    public BannerTimer(ViewPager viewPager)
    {
      this.viewPager = viewPager;
    }

    public void start()
    {
      // a second start (onResume after home data came while paused) replaces the running chain
      stop();
      // new Handler() binds to the calling thread's Looper, and each run reposts itself, forming a
      // chain.
      handler = new Handler();
      handler.postDelayed(this, INTERVAL);
    }

    public void stop()
    {
      if (handler != null)
        handler.removeCallbacks(this);
      // Clearing the handler makes any run that still fires do nothing, because run checks it
      // first.
      handler = null;
    }

    @Override
    public void run()
    {
      if (handler != null)
      {
        int currentItem = viewPager.getCurrentItem();
        // Returns to page 0 without animation only on the last page; since getCount is huge for a
        // non-empty list, almost every turn is a smooth move forward.
        if (currentItem == viewPager.getAdapter().getCount() - 1)
        {
          viewPager.setCurrentItem(0);
        }
        else
        {
          viewPager.setCurrentItem(currentItem + 1, true);
        }
        handler.postDelayed(this, INTERVAL);
      }
    }
  }

  /**
   * ********************** Section Adapter **********************
   */
  class HomeDataAdapter extends BaseAdapter
  {
    /**
     * Filtered shelves, each a title plus a "comic" array, rebuilt by setData.
     */
    private JSONArray array;
    private LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
    
    /**
     * Null when no downloaded book passes the age filter; then the list has no offline row.
     */
    private JSONObject offlineShelf;

    public HomeDataAdapter(JSONArray array)
    {
      setData(array);
      offlineShelf = getOfflineShelf();
    }
    
    /**
     * Besides notifying the list, this updates a visible offline row directly, because cover
     * adapters are set only in getView.
     */
    public void refreshOfflineShelf()
    {
      offlineShelf = getOfflineShelf();
      notifyDataSetChanged();

      // The tag is set only on the offline row's HListView. Its parent is treated as the row
      // container whose header widgets are refreshed.
      View v = categoryListView.findViewWithTag(C_OFFLINE);
      if (v != null)
      {
        if (offlineShelf != null)
        {
          ((HListView) v).setAdapter(new OfflineLibraryAdapter(offlineShelf.optJSONArray("comic")));
          refreshOfflineHeader((View) v.getParent());
        }
      }
    }

    public void setData(JSONArray array)
    {
      JSONArray newArray = new JSONArray();
      int age = Integer.parseInt(GlobalData.getAge(HomeActivity.this));
      
      // Entries 0 and 1 of the post array never become shelves. Each other entry keeps only its
      // age-filtered comics, ordered by "weight", and a shelf with none left is dropped.
      for (int i = 2; i < array.length(); i++)
      {
        JSONArray comicArr = array.optJSONObject(i).optJSONArray("comic");
        // Age 0 ("All ages") keeps only books rated 0, as the banner, offline shelf, search and
        // browse do; every age drops books not approved.
        comicArr = Utils.applyAgeAndAdminFilter(comicArr, age, "field_age_rating");
        comicArr = Utils.applyOrder(comicArr, "weight");
        if (comicArr != null && comicArr.length() != 0)
        {
          try
          {
            JSONObject obj = new JSONObject();
            obj.put("title", array.optJSONObject(i).optString("title"));
            obj.put("comic", comicArr);
            
            newArray.put(obj);
          }
          catch (JSONException e)
          {
          }
        }
      }
      this.array = newArray;
    }

    @Override
    public int getCount()
    {
      // One extra row for the offline shelf when it exists.
      if (offlineShelf != null)
        return array.length() + 1;
      else
        return array.length();
    }

    @Override
    public Object getItem(int position)
    {
      return null;
    }

    @Override
    public long getItemId(int position)
    {
      return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
      final JSONObject item;
      
      // Places the offline row. If the first shelf's title matches the "your books" string,
      // case-insensitive, that shelf stays at row 0 and offline becomes row 1; otherwise offline
      // is row 0. Example: shelves [Your Books, New, Popular] give rows Your Books, Offline, New
      // (array[1]), Popular (array[2]). Shelves [New, Popular] give Offline, New (array[0]),
      // Popular (array[1]).
      if (offlineShelf != null)
      {
        // With no online shelves, getCount is 1 and the only row is the offline shelf.
        if (array.length() == 0)
        {
          item = offlineShelf;
        }
        else
        {
          if (position == 0)
          {
            if (array.optJSONObject(0).optString("title").equalsIgnoreCase(getString(R.string.home_shelf_your_books)))
            {
              item = array.optJSONObject(position);
            }
            else
            {
              item = offlineShelf;
            }
          }
          else if (position == 1)
          {
            if (array.optJSONObject(0).optString("title").equalsIgnoreCase(getString(R.string.home_shelf_your_books)))
            {
              item = offlineShelf;
            }
            else
            {
              item = array.optJSONObject(position - 1);
            }
          }
          else
          {
            item = array.optJSONObject(position - 1);
          }
        }
      }
      else
      {
        item = array.optJSONObject(position);
      }

      View container = view;
      // Rows are recycled, so the adapter, tag and header visibility below are set again on every
      // call.
      if (container == null)
        container = inflater.inflate(R.layout.category_item, null);

      TextView tv = (TextView) container.findViewById(R.id.cat_title_textview);
      tv.setTypeface(tf);
      tv.setText(item.optString("title").toUpperCase());

      final HListView coverListView = (HListView) container.findViewById(R.id.home_cover_listview);
      
      JSONArray comicJsonArray = item.optJSONArray("comic");

      if (comicJsonArray != null)
      {
        if (item == offlineShelf)
          coverListView.setAdapter(new OfflineLibraryAdapter(comicJsonArray));
        else
          coverListView.setAdapter(new CoverImageAdapter(comicJsonArray));

        // Starts deep inside the repeated range so the user can scroll both ways. Example: 5
        // covers select 50, and 50 % 5 = 0, so the first cover still comes first.
        coverListView.setSelection(comicJsonArray.length() * 10);

        // The array is never empty here, since setData drops empty shelves and getOfflineShelf
        // returns null for an empty one. A first cover marked "YES" gets a short scroll nudge of
        // two divider widths, 50 ms after layout.
        String hasPanelFirst = comicJsonArray.optJSONObject(0).optString("animated_panel");
        if (hasPanelFirst != null && hasPanelFirst.equals("YES"))
        {
          coverListView.postDelayed(new Runnable()
          {
            @Override
            public void run()
            {
              coverListView.smoothScrollBy(coverListView.getDividerWidth() * 2, 50);
            }
          }, 50);
        }
      }

      if (item == offlineShelf)
      {
        // The tag and header widgets are reset on non-offline rows, because a recycled offline row
        // would otherwise keep its tag and its clear-all button.
        coverListView.setTag(C_OFFLINE);
        refreshOfflineHeader(container);
      }
      else
      {
        coverListView.setTag(null);
        container.findViewById(R.id.cat_ol_clear_all).setVisibility(View.GONE);
        container.findViewById(R.id.cat_ol_info).setVisibility(View.GONE);
      }
      return container;
    }

    @SuppressWarnings("resource")
    private void refreshOfflineHeader(View container)
    {
      TextView clearButton = (TextView) container.findViewById(R.id.cat_ol_clear_all);
      TextView infoTextView = (TextView) container.findViewById(R.id.cat_ol_info);

      clearButton.setVisibility(View.VISIBLE);
      infoTextView.setVisibility(View.VISIBLE);

      clearButton.setTypeface(tf);
      infoTextView.setTypeface(tf);

      // Shows the size of the downloaded books next to free external storage. Free space is
      // available blocks times block size: for example, 1,000 blocks of 4,096 bytes give 4,096,000
      // bytes, which Formatter.formatFileSize turns into a readable size.
      long booksTotalSize = Utils.getDirSize(GlobalData.getBookDirectory());

      File path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();

      String infoText = getString(R.string.ol_books_on_disk) + ": "
          + Formatter.formatFileSize(HomeActivity.this, booksTotalSize) + " | "
          + getString(R.string.ol_free_space) + ": "
          + Formatter.formatFileSize(HomeActivity.this, availableBlocks * blockSize);

      infoTextView.setText(infoText.toUpperCase());

      clearButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          new AlertDialog.Builder(HomeActivity.this).setMessage(R.string.ol_confirm_clear)
              .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // Deletes every entry in the book directory, then rebuilds the offline shelf and
                  // this row's header.
                  File[] list = GlobalData.getBookDirectory().listFiles();
                  for (File f : list)
                  {
                    Utils.deleteDirectoryRecursive(f);
                  }
                  refreshOfflineShelf();
                }
              }).show();
        }
      });
    }
    

    /**
     * Returns null when there are no offline books or none pass the age filter, so the adapter
     * adds no offline row.
     */
    private JSONObject getOfflineShelf()
    {
      JSONObject offlineObj = new JSONObject();
      try
      {
        JSONArray offArray = GlobalData.getOfflineBooks(false);
        if (offArray == null)
        {
          offlineObj = null;
        }
        else
        {
          int age = Integer.parseInt(GlobalData.getAge(HomeActivity.this));
          offArray = Utils.applyAgeAndAdminFilter(offArray, age, "field_age_rating");
          
          offlineObj.put("title", getString(R.string.home_shelf_offline));
          offlineObj.put("comic", offArray);
          if (offArray.length() == 0)
          {
            offlineObj = null;
          }
        }
      }
      catch (Exception e)
      {
      }
      return offlineObj;
    }

    class CoverImageAdapter extends BaseAdapter implements View.OnClickListener
    {
      protected JSONArray comicArray;
      
      public CoverImageAdapter(JSONArray comicArray)
      {
        this.comicArray = comicArray;
      }

      @Override
      public int getCount()
      {
        // More than three covers scroll endlessly; three or fewer show once without repeating.
        // Example: 4 covers give Integer.MAX_VALUE rows, and row 9 shows cover 9 % 4 = 1.
        return comicArray.length() > 3 ? Integer.MAX_VALUE : comicArray.length();
      }

      @Override
      public Object getItem(int position)
      {
        return null;
      }

      @Override
      public long getItemId(int position)
      {
        return 0;
      }

      @Override
      public View getView(int indexBook, View view, ViewGroup parent)
      {
        // The real index is stored as the tag, so onClick finds the book without the modulo.
        int i = indexBook % comicArray.length();

        String imgUrl = comicArray.optJSONObject(i).optString("image");
        imgUrl = Utils.buildCoverUrl(imgUrl);
        
        // The recycled view is not reused; each call inflates a new row, so badges from another
        // cover never carry over.
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.icon_imageview, null);
        ImageView iv = (ImageView) rl.getChildAt(0);
        iv.setTag(i);
        iv.setOnClickListener(this);
        
        imageLoader.DisplayImage(imgUrl, iv);
        
        if (comicArray.optJSONObject(i).optString("type").equals("series"))
        {
          TextView tv = (TextView) rl.getChildAt(1);
          tv.setVisibility(View.VISIBLE);
          tv.setTypeface(tf);
          // Series covers show their issue_number followed by the localized "issues" label.
          tv.setText(comicArray.optJSONObject(i).optString("issue_number") + " " + getString(R.string.home_series_issues));           
        }
        
        String hasPanel = comicArray.optJSONObject(i).optString("animated_panel");
        if (hasPanel != null && hasPanel.equals("YES"))
        {
          rl.findViewById(R.id.frog_icon).setVisibility(View.VISIBLE); 
        }
        
        String speechBubbleText = comicArray.optJSONObject(i).optString("speech_bubble");
        // The literal "null" is excluded because org.json's optString returns "null" for a JSON
        // null value.
        if (speechBubbleText != null && !speechBubbleText.isEmpty() && !speechBubbleText.equals("null"))
        {
          TextView bubbleTV = (TextView) rl.findViewById(R.id.cover_bubble_txt);
          bubbleTV.setText(speechBubbleText);
          bubbleTV.setTypeface(tf);
          bubbleTV.setVisibility(View.VISIBLE);
          rl.findViewById(R.id.cover_bubble_img).setVisibility(View.VISIBLE);
        }
        return rl;
      }

      @Override
      public void onClick(View v)
      {
        int index = (Integer) v.getTag();
        JSONObject book = comicArray.optJSONObject(index);
        showBookOrSeries(book);
      }
    }

    /**
     * Adds a delete button to each cover. The cover image and the delete button both report to the
     * onClick below, which tells them apart by view id.
     */
    class OfflineLibraryAdapter extends CoverImageAdapter
    {
      public OfflineLibraryAdapter(JSONArray comicArray)
      {
        super(comicArray);
      }

      @Override
      public View getView(int indexBook, View view, ViewGroup parent)
      {
        // The index is already within range, so super.getView maps it to the same value.
        int i = indexBook % comicArray.length();
        View v = super.getView(i, view, parent);
        View delButton = v.findViewById(R.id.cover_delete);
        delButton.setVisibility(View.VISIBLE);
        // The delete button carries the same real index as the cover image.
        delButton.setTag(i);
        delButton.setOnClickListener(this);
        return v;
      }

      @Override
      public void onClick(final View v)
      {
        if (v.getId() == R.id.cover_delete)
        {
          new AlertDialog.Builder(HomeActivity.this).setMessage(R.string.details_remove_confirm)
              .setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  // The tag is read when the user confirms. The book's folder, named by nid under
                  // the book directory, is removed and the shelf is rebuilt.
                  int index = (Integer) v.getTag();
                  String bookId = comicArray.optJSONObject(index).optString("nid");
                  File bookFile = new File(GlobalData.getBookDirectory(), bookId);
                  Utils.deleteDirectoryRecursive(bookFile);
                  refreshOfflineShelf();
                }
              }).show();
        }
        else
        {
          // Cover taps fall through to the parent handler and open the book or series.
          super.onClick(v);
        }
      }
    }
  }
}
