/*
 * WebView that tracks whether the current page has finished and reached 100 % progress, and
 * injects JavaScript only once both hold. A WebChromeClient is installed lazily on the first load.
 * It feeds the progress value, forwards error and log console lines to Log, and answers page
 * alert() and confirm() with native dialogs. onPageStarted and onPageFinished are not invoked
 * inside this class, so the owner's page callbacks must call them, in that order, for js() ever to
 * run. Down events within 20 dp of the left edge are consumed before the WebView sees them.
 */
package net.zalsarix.util;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AppWebView extends WebView
{
    /* CONFIG *********************************************************************** */
    private static final String TAG = "AppWebView";

    /* IMPLEMENTATION *************************************************************** */
    private boolean isLoaded = false;
    /**
     * Written by the chrome client's onProgressChanged (0 to 100) and reset to 0 by onPageStarted;
     * js() needs it at 100.
     */
    private int isLoadedProgress = 0;
    private OnPageFinishedListener onPageFinishedListener;
    private WebChromeClient chromeClient;

    /**
     * Last script that js() actually ran; a cancelled call leaves it unchanged, so jsOnce will try
     * that script again later.
     */
    private String lastJs;
    
    /**
     * Converted to pixels once at construction, e.g. 60 px on a screen with density 3.0;
     * onTouchEvent compares raw x against it.
     */
    final float twentyDp = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics() );
    
    public AppWebView( final Context context )
    {
        super(context);
    }
    public AppWebView( final Context context, final AttributeSet attr )
    {
        super(context, attr);
    }
    public AppWebView( final Context context, final AttributeSet attr, final int defStyle )
    {
        super(context, attr, defStyle);
    }
    
    @Override
    public void loadDataWithBaseURL( final String baseUrl, final String data,
            final String mimeType, final String encoding, final String historyUrl )
    {
        Log.v( TAG, getTag() 
                + ", loadDataWithBaseURL, mimeType: " + mimeType + ", encoding: " + encoding
                + ", data " + (data == null ? "= null" : "length: " + data.length()) );
        // Run before the load starts so the chrome client is already in place to report progress
        // for this page.
        checkIfInitialized();
        super.loadDataWithBaseURL( baseUrl, data, mimeType, encoding, historyUrl );
    }

    @Override
    public void loadUrl( String url )
    {
        Log.v( TAG, getTag() + ", loadUrl: " + url );
        // js() also goes through this override, so injected scripts are logged with the
        // "javascript:" prefix too.
        checkIfInitialized();
        super.loadUrl(url);
    }    

    /**
     * Resets both flags so scripts are refused from the start of a new page until onPageFinished
     * and full progress have both been seen.
     */
    public void onPageStarted()
    {
    	Log.v( TAG, getTag() + ", onPageStarted, isLoaded = false" );
    	isLoaded = false;
        isLoadedProgress = 0;
    }
    
    /**
     * Progress is left alone here; if progress has not yet reached 100, js() still refuses after
     * this call.
     */
    public void onPageFinished()
    {
        Log.v( TAG, getTag() + ", onPageFinished, isLoaded = true" );
        isLoaded = true;
        if ( onPageFinishedListener != null )
            onPageFinishedListener.OnPageFinished();
    }

    public void setOnPageFinishedListener( OnPageFinishedListener onPageFinishedListener )
    {
        this.onPageFinishedListener = onPageFinishedListener;
    }

    public void js( String js )
    {
        String javascript = "javascript:" + js;
        // Refused scripts are dropped, not queued; the caller must call again once the page is
        // ready.
        if ( ! isLoaded || isLoadedProgress < 100 )
        {
            Log.v( TAG, getTag() + ", not ready, CANCEL js: " + javascript );
            return;
        }
        loadUrl( javascript );
        // Recorded only after loadUrl, so lastJs always names a script that was sent to the page.
        lastJs = js;
    }

    /**
     * Skips a script equal to the last one run, e.g. jsOnce("a()") twice runs it once, but
     * jsOnce("a()"), js("b()"), jsOnce("a()") runs it twice.
     */
    public void jsOnce( String js )
    {
        if ( js == null ) return;
        if ( js.equals( lastJs ) ) return;
        js(js);
    }
    
    private void checkIfInitialized()
    {
        // Created once per view; the first load replaces any chrome client set earlier through
        // setWebChromeClient.
        if ( chromeClient == null )
        {
            chromeClient = new WebChromeClient() 
            {
                @Override
                public void onProgressChanged( WebView view, int progress )
                {
                    Log.v( TAG, getTag() + ", onProgressChanged, progress: " + progress );
                    isLoadedProgress = progress;
                }
                
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm)
                {
                    // Only ERROR and LOG levels reach Log; warnings, debug and tip messages are
                    // dropped.
                    if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR)
                    {
                        Log.e(TAG, getTag() + ", onConsoleMessage: " + cm.message()
                            + ", sourceId: " + cm.sourceId() 
                            + ", line: " + cm.lineNumber());
                    }
                    else if (cm.messageLevel() == ConsoleMessage.MessageLevel.LOG)
                    {
                        Log.v(TAG, getTag() + ", onConsoleMessage: " + cm.message());
                    }
                    // Returning true marks the message as handled, so WebView does not print its
                    // own console output.
                    return true;
                }
                
                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result)
                {
                    Log.v( TAG, "onJsConfirm: " + message );
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder( view.getContext() );
                    // Buttons are labelled "Ja" and "Nein"; the cancel listener makes back or an
                    // outside touch count as "Nein".
                    alertDialog.setMessage(message)
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                result.confirm();
                            }
                        })
                        .setNegativeButton("Nein", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                result.cancel();
                            }
                        })
                        .create()
                        .show();
                    // Returning true means this dialog owns the JsResult; the page's confirm()
                    // waits until a button, back or a touch outside calls confirm or cancel.
                    return true;
                }

                @Override
                public boolean onJsAlert( WebView view, String url, String message, final JsResult result )
                {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder( view.getContext() );
                    alertBuilder.setMessage(message);
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            result.confirm();
                        }
                    });
                    // Not cancelable, so only OK can release the page's waiting alert() call.
                    alertBuilder.setCancelable(false);
                    alertBuilder.create().show();
                    return true;
                }
            };
            setWebChromeClient( chromeClient );
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Only the down event in the left strip is consumed; later move and up events still go to
        // the WebView, which never saw their down.
        if( ev.getX() < twentyDp && ev.getAction() == MotionEvent.ACTION_DOWN )
        {
            Log.v( TAG, "onTouchEvent, EDGE !, action: " + ev.getAction() + ", result true" );
            return true;
        }
        else
            return super.onTouchEvent(ev);
    }
    /**
     * Reaches WebView's own handler directly, bypassing the left-edge filter above.
     */
    public boolean onTouchEventOriginal(MotionEvent ev)
    {
        return super.onTouchEvent(ev);
    }
    
    /**
     * Called from onPageFinished, after isLoaded has been set to true.
     */
    public interface OnPageFinishedListener
    {
    	void OnPageFinished();
    }
}
