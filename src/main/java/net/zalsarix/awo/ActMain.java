/*
 * Hosts the app's main screen: a drawer layout with three web views (left menu, action bar, more
 * menu) laid over a container of content fragments, with navigation kept as a stack of levels.
 * onCreate sets up the views and loads either the category page or the start content; each pushes
 * one level and requests it from the backend through startDownload, whose callback fills the
 * navbar and menu HTML and hands content data to the current fragment. Pages call back through the
 * inner Nap controller, whose run method sends actions such as go, back, refresh and the menu
 * toggles to the private *Action methods. The goAction and onBackPressed methods update
 * currentContent and the stack together. The splash stays up until the page's
 * dismissSplashShowContent call, which also runs any gonext action saved from the last response.
 */
package net.zalsarix.awo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import net.zalsarix.util.AppWebView;
import net.zalsarix.util.Backend;
import net.zalsarix.util.HJSONfunctions;
import net.zalsarix.util.HLoadImage;
import net.zalsarix.util.Helper;
import net.zalsarix.util.Log;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
@SuppressWarnings("DefaultFileTemplate")
public class ActMain extends FragmentActivity
{
    private final static String TAG = "ActMain";
    /**
     * Each menu has its own state. leftMenuState changes only in the drawer listener, when a slide
     * ends, while moreMenuState changes at once inside openMoreMenu and closeMoreMenu.
     */
    public enum MenuState {
        OPENED,
        CLOSED
    }

    /**
     * The last backend call is kept so that a later startDownload or onDestroy can cancel it.
     */
    private Call downloadCall;
    /**
     * Refresh, load, font size, JS, showContent and reloadContent requests all go to this
     * fragment, so it must be replaced whenever another fragment becomes visible.
     */
    private IntContent currentContent;
    /**
     * Holds the first action decoded from a response's "gonext" string.
     * dismissSplashShowContentAction runs it once and then resets it to null.
     */
    private HashMap<String, String> gonext = null;

    /**
     * Each entry is one navigation level, mapping substack names to fragments. "default" is the
     * fragment the level was created with, and it is the one onBackPressed shows again after the
     * level above it is popped.
     */
    private Stack<HashMap<String, IntContent>> stack;

    private View splashLayout;
    private View aroundMore;
    private View menuCurtain;

    private AppWebView leftMenu;
    private AppWebView actionBar;
    private AppWebView moreMenu;

    private DrawerLayout drawer;
    private Animation outBottom, inFade, outFade, inTop, outTop;    // animations

    private MenuState leftMenuState;
    private MenuState moreMenuState;

    private AppWebClient webClient;
    /**
     * The Nap instance is shared by the web client and by every content fragment, so calls from
     * any web view reach the same controller.
     */
    private Nap nap;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreate: " + null);
        super.onCreate(null); // saved state is ignored

        setContentView(R.layout.main);

        splashLayout = findViewById(R.id.splash);
        // The splash image is chosen from the orientation at start; onConfigurationChanged swaps
        // it later while the splash is visible.
        loadSplashImg(getResources().getConfiguration().orientation);

        outBottom = AnimationUtils.loadAnimation(this, R.anim.slide_out_bottom);
        inFade = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        outFade = AnimationUtils.loadAnimation(this, R.anim.fade_out);

        inTop = AnimationUtils.loadAnimation(this, R.anim.slide_in_top);
        outTop = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);

        drawer = (DrawerLayout) findViewById(R.id.drawer);
        // Turns drawer slide offsets into navbar JS events. An offset of exactly 0 or 1 marks the
        // end of a close or an open, and the first offset in between fires the matching "before"
        // event.
        drawer.setDrawerListener(new DrawerLayout.SimpleDrawerListener()
        {
            // Makes sure only the first intermediate offset of a slide fires a "before" event. It
            // is reset when the slide reaches 0 or 1, ready for the next slide.
            boolean leftMenuSlide = false;

            @Override
            public void onDrawerSlide(View drawer, float slideOffset)
            {
                super.onDrawerSlide(drawer, slideOffset);
                if (slideOffset == 0f) {
                    leftMenuSlide = false;
                    leftMenuState = MenuState.CLOSED;
                    Log.v(TAG, "onAfterMenuHide");
                    actionBar.loadUrl("javascript:navbar.onAfterMenuHide()");
                } else if (slideOffset == 1f) {
                    leftMenuSlide = false;
                    leftMenuState = MenuState.OPENED;
                    Log.v(TAG, "onAfterMenuShow");
                    actionBar.loadUrl("javascript:navbar.onAfterMenuShow()");
                    // Takes focus away from the content fragment once the menu fully covers it.
                    currentContent.clearFocus();
                } else if (!leftMenuSlide) {
                    leftMenuSlide = true;
                    // The direction comes from the state before this slide began. A slide that
                    // starts while CLOSED fires onBeforeMenuShow, and one that starts while OPENED
                    // fires onBeforeMenuHide.
                    if (leftMenuState == MenuState.OPENED) {
                        Log.v(TAG, "onBeforeMenuHide");
                        actionBar.loadUrl("javascript:navbar.onBeforeMenuHide()");
                    } else {
                        Log.v(TAG, "onBeforeMenuShow");
                        actionBar.loadUrl("javascript:navbar.onBeforeMenuShow()");
                    }
                }
            }

        });

        leftMenuState = MenuState.CLOSED;
        leftMenu = (AppWebView) findViewById(R.id.leftMenu);
        leftMenu.setBackgroundColor(Color.TRANSPARENT);
        leftMenu.setHorizontalScrollBarEnabled(false);
        leftMenu.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        leftMenu.getSettings().setJavaScriptEnabled(true);
        leftMenu.getSettings().setUseWideViewPort(false);
        leftMenu.setTag("leftMenu");
        leftMenu.getSettings().setAllowFileAccess(true);
        // setMixedContentMode exists only from API 21, so older devices skip it. The same guard is
        // repeated for the other two web views.
        if(Build.VERSION.SDK_INT >= 21)
            leftMenu.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        actionBar = (AppWebView) findViewById(R.id.actionBar);
        actionBar.setBackgroundColor(Color.TRANSPARENT);
        actionBar.getSettings().setJavaScriptEnabled(true);
        actionBar.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        actionBar.setVerticalScrollBarEnabled(false);
        actionBar.setTag("actionBar");
        actionBar.getSettings().setUseWideViewPort(false);
        actionBar.getSettings().setAllowFileAccess(true);
        if(Build.VERSION.SDK_INT >= 21)
            actionBar.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        moreMenuState = MenuState.CLOSED;

        moreMenu = (AppWebView) findViewById(R.id.moreMenu);
        moreMenu.setBackgroundColor(Color.TRANSPARENT);
        moreMenu.setVerticalScrollBarEnabled(false);
        moreMenu.getSettings().setJavaScriptEnabled(true);
        moreMenu.getSettings().setUseWideViewPort(false);
        moreMenu.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        moreMenu.setWebChromeClient(new WebChromeClient());
        moreMenu.setTag("moreMenu");
        moreMenu.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= 21)
            moreMenu.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        aroundMore = findViewById(R.id.aroundMoreMenu);

        // TEXT_AUTOSIZING is only available from API 19.
        if (Build.VERSION.SDK_INT >= 19) {
            leftMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            actionBar.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            moreMenu.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        menuCurtain = findViewById(R.id.menuCurtain);
        // ARGB 0x88000000 is black at about 53% opacity, which dims whatever lies behind an open
        // menu.
        menuCurtain.setBackgroundColor(0x88000000);
        menuCurtain.setVisibility(View.GONE);
        menuCurtain.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
            // Tapping the curtain closes whichever menu is open. Both checks run, so if both were
            // open, both close.
            if (leftMenuState == MenuState.OPENED)
                closeLeftMenu();
            if (moreMenuState == MenuState.OPENED)
                closeMoreMenu();
            }
        });

        // The Nap is attached to the client before the client is set on the three web views, so
        // page callbacks can be handled from the first load.
        nap = new Nap();
        webClient = new AppWebClient();
        webClient.setNap(nap);
        leftMenu.setWebViewClient(webClient);
        actionBar.setWebViewClient(webClient);
        moreMenu.setWebViewClient(webClient);

        FrameLayout fragmentContainer = (FrameLayout) findViewById(R.id.fragmentContainer);
        stack = new Stack<>();

        // An empty App.category loads the category page. Otherwise the start content is loaded,
        // passing the launch intent so its gonext extra is used.
        if (fragmentContainer != null) {
            Log.v(TAG, "category " + App.category);

            if (App.category.equals(""))
                startCategory();
            else
                startContent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent");
        // Only intents carrying a "gonext" extra restart navigation; any other new intent leaves
        // the screen as it is.
        if (!intent.hasExtra("gonext"))
            return;

        if (moreMenuState == MenuState.OPENED)
            closeMoreMenu();
        if (leftMenuState == MenuState.OPENED)
            closeLeftMenu();

        // reset fragment
        loadSplashImg(getResources().getConfiguration().orientation);
        // The splash is shown again, so dismissSplashShowContent hides it once the new start
        // content is ready.
        splashLayout.setVisibility(View.VISIBLE);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Every fragment of every level is removed in one transaction, and that transaction is
        // committed before startContent pushes a fresh start level onto the now empty stack.
        clearStack(ft);
        ft.commit();

        startContent(intent);
    }

    /**
     * Returns null when the intent has no "gonext" extra. startContent then requests the plain
     * start URI.
     */
    private String processIntent(Intent intent)
    {
        Log.v(TAG, "processIntent");
        return intent.getStringExtra("gonext");
    }

    @Override
    public void onDestroy()
    {
        Log.v(TAG, "onDestroy");
        // Cancelling the pending backend call stops its callback from filling views of an activity
        // that is being destroyed.
        HLoadImage.cleanOldCache();
        if (downloadCall != null)
            downloadCall.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the more menu, then the left menu, and navigates only when both are
        // closed.
        if (moreMenuState == MenuState.OPENED)
            closeMoreMenu();
        else if (leftMenuState == MenuState.OPENED)
            closeLeftMenu();
        else {
            disableLoadingAction();

            // The bottom level is never popped. With one level left, back falls through to the
            // default activity handling.
            if (stack.size() > 1) {
                HashMap<String, IntContent> toRemove = stack.pop();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                // Every fragment of the popped level is removed, including any substack fragments,
                // not just its default.
                for (IntContent r : toRemove.values())
                    ft.remove((Fragment) r);

                currentContent = stack.peek().get("default");
                ft.show((Fragment) currentContent);

                ft.commit();
                // Running the pending transaction right away means the default fragment is already
                // shown when go() is called on it.
                getSupportFragmentManager().executePendingTransactions();

                currentContent.go();
            } else
                super.onBackPressed();
        }
        // The drawer is unlocked after any back press, which undoes a disableGesture from the page
        // that was left.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The image is only reloaded while the splash is visible; once it is gone, orientation
        // changes don't touch it.
        if (splashLayout != null && splashLayout.getVisibility() == View.VISIBLE)
            loadSplashImg(newConfig.orientation);
    }

    /**
     * Builds the start level's settings in the same key/value form as a go action, so the start
     * fragment is set up like any page it navigates to.
     */
    private HashMap<String, String> createStartGoConfig()
    {
        HashMap<String, String> go = new HashMap<>();
        go.put("uri", "/mobile");
        go.put("title", "");
        go.put("logo", "1");
        go.put("stack", "clear");
        return go;
    }

    /**
     * Does not clear the stack itself. onCreate starts with a new stack, and onNewIntent runs
     * clearStack before calling this.
     */
    private void startContent(Intent intent)
    {
        // The start fragment gets default "godone" settings that the backend response later
        // replaces through setData.
        HashMap<String, String> go = createStartGoConfig();
        HashMap<String, String> godone = new HashMap<>();
        godone.put("right", "refresh");

        currentContent = new FrgContent();
        currentContent.setWebClient(webClient);
        currentContent.setTitle("start");
        currentContent.setData("go", go);
        currentContent.setData("godone", godone);
        currentContent.setNap(nap);

        HashMap<String, IntContent> start = new HashMap<>();
        start.put("default", currentContent);
        stack.push(start);

        // replace swaps out whatever fragment the container holds, and commit runs it
        // asynchronously.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, (Fragment) currentContent)
                .commit();

        String gonext = processIntent(intent);
        // A gonext extra is appended unchanged to the query, so for example "abc" becomes the
        // request "/mobile?gonext=abc".
        if (gonext != null)
            startDownload(go.get("uri") + "?gonext=" + gonext);
        else
            startDownload(go.get("uri"));
    }

    /**
     * Same setup as startContent, but for the category page with "hideleft" set and no gonext
     * handling. The replace removes every earlier level's fragment, so the stack starts again
     * with the new level.
     */
    public void startCategory()
    {
        HashMap<String, String> go = new HashMap<>();
        go.put("uri", "/mobile/category");
        go.put("title", "");
        go.put("logo", "1");
        go.put("stack", "clear");
        go.put("hideleft", "1");

        HashMap<String, String> godone = new HashMap<>();
        godone.put("right", "refresh");

        currentContent = new FrgContent();
        currentContent.setWebClient(webClient);
        currentContent.setTitle("start");
        currentContent.setData("go", go);
        currentContent.setData("godone", godone);
        currentContent.setNap(nap);

        HashMap<String, IntContent> start = new HashMap<>();
        start.put("default", currentContent);
        stack.clear();
        stack.push(start);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, (Fragment) currentContent)
                .commit();

        startDownload(go.get("uri"));
    }

    /**
     * Only starts the drawer animation; leftMenuState becomes OPENED when the listener sees offset
     * 1.
     */
    private void openLeftMenu()
    {
        if (moreMenuState == MenuState.OPENED)
            closeMoreMenu();
        drawer.openDrawer(Gravity.LEFT);
    }

    /**
     * The navbar is told about the hide before the animation starts. leftMenuState becomes CLOSED
     * only once the listener sees offset 0.
     */
    private void closeLeftMenu()
    {
        actionBar.loadUrl("javascript:navbar.onBeforeMenuHide()");
        drawer.closeDrawer(Gravity.LEFT);
    }

    /**
     * Opening the more menu closes the left drawer first, so at most one menu is being opened.
     */
    private void openMoreMenu()
    {
        if (leftMenuState == MenuState.OPENED)
            closeLeftMenu();

        actionBar.loadUrl("javascript:navbar.onBeforeMoreShow()");

        // The state is set before the animations start, so a toggle that arrives mid-animation
        // closes the menu again.
        moreMenuState = MenuState.OPENED;
        menuCurtain.setVisibility(View.VISIBLE);
        menuCurtain.bringToFront();
        menuCurtain.startAnimation(inFade);
        // bringToFront puts the curtain above the content and the more menu above the curtain, so
        // taps outside the menu land on the curtain.
        aroundMore.setVisibility(View.VISIBLE);
        aroundMore.bringToFront();
        aroundMore.startAnimation(inTop);

        actionBar.loadUrl("javascript:navbar.onAfterMoreShow()");
    }

    private void closeMoreMenu()
    {
        // The guard turns repeated calls into no-ops, which lets mailTo, httpBrowser and tel call
        // this whether or not the menu is open.
        if (moreMenuState != MenuState.CLOSED) {
            actionBar.loadUrl("javascript:navbar.onBeforeMoreHide()");

            moreMenuState = MenuState.CLOSED;
            menuCurtain.setVisibility(View.GONE);
            menuCurtain.startAnimation(outFade);
            aroundMore.startAnimation(outTop);
            aroundMore.setVisibility(View.GONE);

            actionBar.loadUrl("javascript:navbar.onAfterMoreHide()");
        }
    }

    /**
     * Pops each level and removes all of its fragments within the caller's transaction. The caller
     * must commit that transaction.
     */
    private void clearStack(FragmentTransaction ft)
    {
        while (!stack.empty()) {
            HashMap<String, IntContent> toRemove = stack.pop();
            for (IntContent r : toRemove.values())
                ft.remove((Fragment) r);
        }

        stack.clear();
    }

    /**
     * Closes any open menu, picks the controller ("content" when absent), then either opens a new
     * level for a "stack" key or switches within the top level for a "substack" key. A map with
     * neither key only closes the menus and unlocks the drawer.
     */
    private void goAction(HashMap<String, String> go)
    {
        if (moreMenuState == MenuState.OPENED) closeMoreMenu();
        if (leftMenuState == MenuState.OPENED) closeLeftMenu();

        String controller;
        if (go.containsKey("controller"))
            controller = go.get("controller");
        else
            controller = "content";

        // The "video" and "youtube" controllers start separate activities and return before any
        // fragment or stack change, so they also skip the drawer unlock at the end.
        if (go.containsKey("stack"))
        {
            IntContent newContent;
            switch (controller) {
                case "video":
                    Intent intent = new Intent(this, ActVideo.class);
                    intent.putExtra("uri", go.get("uri"));
                    startActivity(intent);
                    return;
                case "youtube":
                    Intent intentyt = new Intent(this, ActYouTube.class);
                    intentyt.putExtra("id", go.get("id"));
                    startActivity(intentyt);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    return;
                case "thumb":
                    newContent = new FrgThumb();
                    newContent.setWebClient(webClient);
                    break;
                case "map":
                    newContent = new FrgMap();
                    try {
                        // The map point comes from the JSON string under "data". If the JSON does
                        // not parse, the point is set to null.
                        JSONObject jo = new JSONObject(go.get("data"));
                        Object point = HJSONfunctions.fromJson(jo).get("point");
                        newContent.setData("point", point);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        newContent.setData("point", null);
                    }
                    break;
                default:
                    newContent = new FrgContent();
                    newContent.setWebClient(webClient);
                    break;
            }

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            String stackMode = go.get("stack");
            Log.v(TAG, "goAction, stack: " + stackMode);
            // "clear" removes every level first, so the new fragment becomes the only level.
            // "push" keeps the existing levels and slides the new fragment in from the right.
            if (stackMode.equals("push") || stackMode.equals("clear"))
            {
                if (stackMode.equals("clear"))
                    clearStack(ft);
                else
                    ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);

                ft.hide((Fragment)currentContent);
                ft.add(R.id.fragmentContainer, (Fragment) newContent);

                HashMap<String, IntContent> newStack = new HashMap<>();
                newStack.put("default", newContent);
                stack.push(newStack);

                currentContent = newContent;
                // The fragment's title is set to the requested uri, and go() starts loading it
                // with the go map just stored.
                currentContent.setTitle(go.get("uri"));
                currentContent.setData("go", go);
                currentContent.setNap(nap);
                currentContent.go();
            }
            // The commit is skipped while the activity is finishing.
            if (!isFinishing())
                ft.commit();
        }
        else if (go.containsKey("substack"))
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // A substack name is looked up only in the top level. For example, a first go with
            // "substack":"map" creates and stores a fragment, and a second go with that name shows
            // the stored fragment again without calling go(), so it keeps its loaded page.
            HashMap<String, IntContent> stackContent = stack.peek();
            if (stackContent.containsKey(go.get("substack")))
            {
                ft.hide((Fragment)currentContent);
                ft.show((Fragment)stackContent.get(go.get("substack")));
                currentContent = stackContent.get(go.get("substack"));
            }
            else
            {
                IntContent newContent;
                if (controller.equals("map")) {
                        newContent = new FrgMap();
                        try {
                            JSONObject jo = new JSONObject(go.get("data"));
                            Object point = HJSONfunctions.fromJson(jo).get("point");
                            newContent.setData("point", point);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            newContent.setData("point", null);
                        }
                    }
                 else {
                        newContent = new FrgContent();
                        newContent.setWebClient(webClient);
                }

                ft.hide((Fragment)currentContent);
                ft.add(R.id.fragmentContainer, (Fragment) newContent);

                // The new fragment is kept under the substack name in the current level, so
                // onBackPressed removes it together with that level.
                stackContent.put(go.get("substack"), newContent);

                currentContent = newContent;
                currentContent.setTitle(go.get("uri"));
                currentContent.setData("go", go);
                currentContent.setNap(nap);
                currentContent.go();
            }
            ft.commit();
        }
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    private void dismissSplashShowContentAction()
    {
        // The content is started before gonext is replayed. goAction may then replace
        // currentContent with a new level.
        currentContent.go();

        if (gonext != null) {
            goAction(gonext);
            gonext = null;
        }

        // Only the first call after the splash appeared animates it out; later calls find it GONE
        // and skip this step.
        if (splashLayout != null && splashLayout.getVisibility() == View.VISIBLE) {
            splashLayout.startAnimation(outBottom);
            splashLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Orientations other than landscape or portrait leave the current image unchanged.
     */
    private void loadSplashImg(int orientation)
    {
        ImageView splash_img = (ImageView) splashLayout.findViewById(R.id.splash_img);
        Log.v(TAG, "loadSplashImg: " + orientation);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            splash_img.setImageResource(R.drawable.splash_land);
        else if (orientation == Configuration.ORIENTATION_PORTRAIT)
            splash_img.setImageResource(R.drawable.splash);
    }

    private void refreshAction()
    {
        Log.v(TAG, "refreshAction");
        currentContent.refresh();
    }

    /**
     * Replaces the current fragment's go settings and reloads it in place, without adding a level.
     */
    private void loadAction(HashMap<String, String> go)
    {
        Log.v(TAG, "loadAction");
        currentContent.setData("go", go);
        currentContent.refresh();
    }

    private void enableLoadingAction()
    {
        Log.v(TAG, "enable loading");
        actionBar.loadUrl("javascript:navbar.loading(true)");
    }
    private void disableLoadingAction()
    {
        Log.v(TAG, "disable loading");
        actionBar.loadUrl("javascript:navbar.loading(false)");
    }

    private void toggleMoreAction()
    {
        if (moreMenuState == MenuState.CLOSED)
            openMoreMenu();
        else
            closeMoreMenu();
    }

    private void toggleMenuAction()
    {
        if (leftMenuState == MenuState.CLOSED)
            openLeftMenu();
        else
            closeLeftMenu();
    }

    /**
     * Sends the same serialised map to navbar.go and menu.go. A null map is ignored.
     */
    private void jsGoAction(HashMap<String, Object> go)
    {
        Log.v(TAG, "jsGoAction: " + go);
        if (go == null) return;

        // JSONObject serialises the map, so {"uri":"/x"} produces the call
        // javascript:navbar.go({"uri":"/x"}).
        JSONObject jo = new JSONObject(go);

        actionBar.loadUrl("javascript:navbar.go(" + jo.toString() + ")");
        leftMenu.loadUrl("javascript:menu.go(" + jo.toString() + ")");
    }

    private void actionBarGoDoneAction(HashMap<String, Object> godone)
    {
        Log.v(TAG, "actionBarGoDoneAction: " + godone);
        if (godone == null) return;

        JSONObject jo = new JSONObject(godone);

        // Only the navbar receives this godone; the menu gets its own through menuGoDoneAction.
        actionBar.loadUrl("javascript:navbar.godone(" + jo.toString() + ")");
    }

    private void menuGoAction(HashMap<String, String> go)
    {
        Log.v(TAG, "menuGoAction: " + go);
        if (go == null) return;

        JSONObject jo = new JSONObject(go);

        leftMenu.loadUrl("javascript:menu.go(" + jo.toString() + ")");
    }

    private void menuGoDoneAction(HashMap<String, String> godone)
    {
        Log.v(TAG, "menuGoDoneAction: " + godone);
        if (godone == null) return;

        JSONObject jo = new JSONObject(godone);

        leftMenu.loadUrl("javascript:menu.godone(" + jo.toString() + ")");
    }

    /**
     * The size is stored on the App and then applied to the current fragment. The more menu is
     * updated only while it is open.
     */
    private void setFontSizeAction(HashMap<String, String> json)
    {
        ((App) getApplicationContext()).setFontSize(json.get("fontsize"));
        currentContent.changeFontSize(json.get("fontsize"));
        if (moreMenuState == MenuState.OPENED)
            moreMenu.loadUrl("javascript:more.fontsize(" + JSONObject.quote(json.get("fontsize")) + ")");
    }

    /*
     * json needs: target --> content or menu
     * for menu: function and param build the js call
     */
    private void runJsAction(HashMap<String, Object> json)
    {
        Log.v(TAG, "runJsAction: " + json);
        // The target must not be null, and targets other than "menu" or "content" are ignored. For
        // "menu", the param is put into the call as given, so callers quote string arguments
        // themselves, as the "category" action does.
        String target = (String) json.get("target");

        if (target.equals("menu"))
            leftMenu.loadUrl("javascript:" + json.get("function") + "(" + json.get("param") + ");");
        else if (target.equals("content"))
            currentContent.runJs(json);
    }

    //========================================================================================================================================
    // other logic
    //========================================================================================================================================

    private void actionBarRefresh(String html)
    {
        // A fixed base URL lets relative links and scripts in the navbar HTML resolve against it,
        // and the same base is used for the menu and the more menu.
        actionBar.loadDataWithBaseURL("https://portal.example", html, "text/html", "UTF-8", null);
    }

    private void leftMenuRefresh(String html)
    {
        leftMenu.loadDataWithBaseURL("https://portal.example", html, "text/html", "UTF-8", null);
    }

    public void moreMenuRefresh(String html)
    {
        moreMenu.loadDataWithBaseURL("https://portal.example", html, "text/html", "UTF-8", null);
    }


    /**
     * Calls the backend and fills navbar, menu and content with the response
     */
    private void startDownload(String uri)
    {
        Log.v(TAG, "startDownload " + uri);
        // A previous call that has already started is cancelled, so only the newest response fills
        // the views.
        if (downloadCall != null && downloadCall.isExecuted())
            downloadCall.cancel();

        downloadCall = Backend.call(App.buildUri(uri), "GET", null, new Backend.BackendCallback() {
                @Override
                public void onResponse(Call call, Response response, HashMap<String, Object> data, String raw)
                {
                        // The response supplies "navbar" and "menu" HTML, "content" and "godone"
                        // data, and an optional "gonext" string.
                        actionBarRefresh((String) data.get("navbar"));

                        HashMap<String, String> neg = new HashMap<>();
                        // The "{neg.category}" placeholder in the menu HTML is replaced with the
                        // current category before loading.
                        neg.put("{neg.category}", App.category);
                        leftMenuRefresh(Helper.strReplace((String) data.get("menu"), neg));

                        // Content and godone are only stored on the current fragment here;
                        // rendering them is up to the fragment and the later Nap calls.
                        currentContent.setData("content", data.get("content"));
                        currentContent.setData("godone", data.get("godone"));
                        if (data.containsKey("gonext"))
                        {
                            String gonext = (String) data.get("gonext");
                            if (!gonext.equals("")) {
                                // Only the first decoded action is kept, and an empty gonext
                                // string is skipped.
                                ArrayList<HashMap<String, String>> gonexts = ActMain.this.nap.decode(gonext);
                                if (gonexts.size() > 0)
                                    ActMain.this.gonext = gonexts.get(0);
                            }
                        }
                }

                @Override
                public void onFailure(Call call, Exception e)
                {
                    if (ActMain.this != null && !ActMain.this.isFinishing()) {
                        // Close finishes the activity. Retry requests the start URI "/mobile"
                        // through a new startDownload.
                        new AlertDialog.Builder(ActMain.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.error_netnodata)
                                .setNegativeButton(R.string.common_close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActMain.this.finish();
                                    }
                                })
                                .setPositiveButton(R.string.common_retry, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActMain.this.startDownload("/mobile");
                                    }
                                })
                                .create()
                                .show();
                    }
                }
        });
    }

    /**
     * Implements the NapController hooks by forwarding each one to the activity's private methods,
     * which gives pages access to navigation, menus and system intents.
     */
    public class Nap extends NapController
    {
        final public String TAG = "NAP";

        @Override
        public void enableLoading()
        {
            enableLoadingAction();
        }

        @Override
        public void disableLoading()
        {
            disableLoadingAction();
        }

        @Override
        public void dismissSplashShowContent()
        {
            dismissSplashShowContentAction();
        }

        @Override
        public void jsGo(HashMap<String, Object> go)
        {
            jsGoAction(go);
        }

        @Override
        public void actionBarGoDone(HashMap<String, Object> godone)
        {
            actionBarGoDoneAction(godone);
        }

        @Override
        public void menuGo(HashMap<String, String> go)
        {
            menuGoAction(go);
        }

        @Override
        public void menuGoDone(HashMap<String, String> godone)
        {
            menuGoDoneAction(godone);
        }

        @Override
        public boolean run(HashMap<String, String> action, View webView)
        {
            // Maps without an "action" key do nothing, unknown actions are only logged, and the
            // method returns false in every case.
            String act;
            if (action.containsKey("action")) {
                act = action.get("action");

                switch (act) {
                    case "go":
                        // The whole action map is passed on as the go settings, so keys such as
                        // "stack", "substack", "controller" and "uri" come straight from the page.
                        goAction(action);
                        break;
                    case "refresh":
                        refreshAction();
                        break;
                    case "load":
                        loadAction(action);
                        break;
                    case "back":
                        onBackPressed();
                        break;
                    case "menu":
                        toggleMenuAction();
                        break;
                    case "more":
                        toggleMoreAction();
                        break;
                    case "fontsize":
                        setFontSizeAction(action);
                        break;
                    case "httpbrowser":
                        httpBrowser(action.get("uri"));
                        break;
                    case "loading":
                        // The spinner only changes when the web view that sent the action is
                        // visible, so a hidden fragment's page cannot toggle it.
                        if(webView.isShown()) {
                            if (action.get("loading").equals("1")) {
                                enableLoadingAction();
                            } else {
                                disableLoadingAction();
                            }
                        }
                        break;
                    // The category is saved on the App, and then one runjs map is reused: first
                    // menu.category(param) runs in the left menu, then the target is switched to
                    // "content" and the map goes to the current fragment. For example, category x
                    // gives menu.category("x").
                    case "category":
                        ((App)getApplication()).setCategory(action.get("category"));
                        HashMap<String, Object> runjs = new HashMap<>();
                        // update menu js
                        runjs.put("param", JSONObject.quote(App.category));
                        runjs.put("target", "menu");
                        runjs.put("function", "menu.category");
                        runJsAction(runjs);
                        // update content js
                        runjs.put("target", "content");
                        runjs.put("function", "content.category");
                        runJsAction(runjs);

                        break;
                    case "debug":
                        Log.showDialogDebug(ActMain.this);
                        break;
                    default:
                        Log.e(TAG, "run: unknown action: " + act);
                        break;
                }
            }
            return false;
        }

        /**
         * Hands the uri to an external ACTION_VIEW activity after closing the more menu. If no
         * activity can handle it, the exception is caught and a short toast is shown.
         */
        @Override
        public void mailTo(String uri)
        {
            closeMoreMenu();
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(i);
            } catch (Exception ex) {
                Log.e(TAG, "tel, exception: " + ex.getMessage());
                Toast.makeText(ActMain.this, getString(R.string.common_device_unsupported_action), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void httpBrowser(String uri)
        {
            closeMoreMenu();
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(i);
            } catch (Exception ex) {
                Log.e(TAG, "tel, exception: " + ex.getMessage());
                Toast.makeText(ActMain.this, getString(R.string.common_device_unsupported_action), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void tel(String uri)
        {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still places
            // the call.
            closeMoreMenu();
            try {
                Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                startActivity(i);
            } catch (Exception ex) {
                Log.e(TAG, "tel, exception: " + ex.getMessage());
                Toast.makeText(ActMain.this, getString(R.string.common_device_unsupported_action), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void showContent()
        {
            currentContent.showContent();
        }

        @Override
        public void enableGesture()
        {
            // Gesture control only locks or unlocks the left drawer. Locking keeps it closed, and
            // goAction and onBackPressed unlock it again.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }

        @Override
        public void disableGesture()
        {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        @Override
        public void reloadContent(String uri)
        {
            // The stored go map is changed in place and stored again. The current fragment must
            // hold a non-null go map of strings, as startContent and goAction set.
            HashMap<String, String> go = (HashMap<String, String>) currentContent.getData("go");
            go.put("uri", uri);
            currentContent.setData("go", go);
            currentContent.refresh();
        }

    }
}
