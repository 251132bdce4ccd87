package net.zalsarix.awo;

import android.util.Base64;
import android.view.View;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.zalsarix.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class NapController
{
    /* LIBARY CONTROLLER for Library methods **************************************** */
    abstract public boolean run( HashMap<String,String> action, View webView );
    abstract public void    menuGo(        HashMap<String,String> go );
    abstract public void    menuGoDone(    HashMap<String,String> godone );
    
    
    /* LIBARY METHODS for public use *********************************************** */
    abstract public void    enableGesture();
    abstract public void    disableGesture();
    abstract public void    enableLoading();
    abstract public void    disableLoading();
    
    abstract public void    mailTo(         String mailaddress );
    abstract public void    tel(            String phonenumber );
    abstract public void    httpBrowser(    String url );
    
    abstract public void    dismissSplashShowContent();
    abstract public void    showContent();
    abstract public void    reloadContent(  String url );
    
    abstract public void    jsGo(         final HashMap<String,Object> go );
    abstract public void    actionBarGoDone( final HashMap<String,Object> godone );

    
        
    /* LIBARY METHODS for internal use ******************************************** */
    public ArrayList<HashMap<String,String>> decode( String url )
    {
        // Returned as-is on a JSON or encoding error, so it holds every item decoded before the
        // failing element: the result can be partial or empty but is never null.
        ArrayList<HashMap<String,String>> output = new ArrayList<HashMap<String,String>>();
        
        byte[] data = null;
        String nap = null;
        
        // replace removes every occurrence of the prefix, not only a leading one; a null url
        // throws, and invalid Base64 makes Base64.decode throw IllegalArgumentException, which
        // neither catch below handles.
        url = url.replace( "nap://neg/", "" );
        data = Base64.decode( url, Base64.DEFAULT );
        
        try
        {
            // UTF-8 is a charset every Java platform must support, so the
            // UnsupportedEncodingException catch should not fire in practice.
            nap = new String( data, "UTF-8" );
            
            JSONArray nap_js = new JSONArray( nap );
            for ( int i = 0; i < nap_js.length(); i++ )
            {
                // A non-object element throws JSONException here, which ends the whole loop rather
                // than skipping that element.
                JSONObject jsonItem = nap_js.getJSONObject( i );
                HashMap<String,String> item = new HashMap<String,String>();
                
                if ( jsonItem.has( "action" ) )
                    item.put( "action", jsonItem.getString( "action" ) );
                
                // org.json's JSONObject.NULL equals null, so "param": null is skipped just like a
                // missing "param", and the item carries only its action.
                if ( jsonItem.has( "param" ) && ! jsonItem.get( "param" ).equals( null ) )
                {
                    JSONObject jsonParam = jsonItem.getJSONObject("param");
                    Iterator keys = jsonParam.keys();
                    
                    while ( keys.hasNext() )
                    {
                        String key = (String) keys.next();
                        // Params share the map with "action", so a param key named "action"
                        // overwrites it; nested objects are kept as JSON text, e.g.
                        // {"action":"go","param":{"url":"x","opt":{"a":1}}} gives {action=go,
                        // url=x, opt={"a":1}}, and other values take getString's string form.
                        item.put( key, 
                            jsonParam.get(key) instanceof JSONObject 
                                    ? jsonParam.getJSONObject(key).toString()
                                    : jsonParam.getString(key) );
                    }
                    Log.v( "NAP", "nap map: " + item );
                }           
                // Items are added even without an "action" key, so callers must handle maps where
                // it is absent.
                output.add( item );
            }
        }
        catch (UnsupportedEncodingException uee)
        {
            uee.printStackTrace();
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }        
        return output;
    }
}
