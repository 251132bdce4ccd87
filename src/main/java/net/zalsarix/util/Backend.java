/*
 * Runs HTTP requests through one shared OkHttpClient on AsyncTask's thread pool and hands results
 * back on the UI thread through BackendCallback. call builds the request: method, a multipart form
 * from the post map, an X-App-OS header, and cookies that the WebView's CookieManager holds for
 * the URL's origin. BackendTask executes it and requires a JSON envelope
 * {"head":{"status":"ok"},"body":...}. It turns the body into a map or a string, writes Set-Cookie
 * headers back into CookieManager, then calls onResponse or onFailure. The WebView and native
 * requests thus share one cookie store. LogInterceptor rewrites the User-Agent to ASCII and logs
 * each exchange with its timing.
 */
package net.zalsarix.util;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URL;
import java.text.Normalizer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend
{
    /* CONFIGURATION **************************************************************** */
    private static final String TAG = "Backend";
    
    /**
     * All three timeouts are in seconds, applied through TimeUnit.SECONDS when the client is
     * built.
     */
    private static final int CONNECT_TIMEOUT    = 20;
    private static final int WRITE_TIMEOUT      = 20;
    private static final int READ_TIMEOUT       = 20;

    /* LIBARY IMPLEMENTATION ******************************************************** */
    // common client for the whole app
    private static OkHttpClient client = null;
    
    /**
     * Built on first use and reused for every later call, so all requests share its connection
     * pool and interceptor.
     */
    public static OkHttpClient getClient()
    {
        if ( client == null )
        {
            Log.v( TAG, "getClient, create client singleton" );
            client = new OkHttpClient.Builder()
                .addNetworkInterceptor( new LogInterceptor() )
                .connectTimeout( CONNECT_TIMEOUT, TimeUnit.SECONDS )
                .writeTimeout( WRITE_TIMEOUT, TimeUnit.SECONDS )
                .readTimeout( READ_TIMEOUT, TimeUnit.SECONDS )
                .build();
        }
        return client;
    }
    
    /**
     * GET without a body, expecting a map body in the response.
     */
    public static Call call( String url, BackendCallback callback )
    {
        return Backend.call( url, "GET", null, callback, false );
    }

    public static Call call( String url, String httpMethod,
                             HashMap<String,Object> postData,
                             BackendCallback callback )
    {
        return Backend.call( url, httpMethod, postData, callback, false );
    }
    
    /**
     * Returns the Call so the caller can cancel it; a null url returns null and the callback is
     * never invoked.
     */
    public static Call call( String url, String httpMethod,
                             HashMap<String,Object> postData,
                             BackendCallback callback,
                             boolean bWantBodyAsString )
    {
        if ( url == null )
            return null;
        
        OkHttpClient client = getClient();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url( url );
        // OkHttp's method() throws IllegalArgumentException for GET with a body or POST without
        // one, so postData must match httpMethod; this throws before any task starts.
        requestBuilder.method(
            httpMethod == null ? "GET" : httpMethod,
            Backend.createRequestBody( postData ) );
        requestBuilder.addHeader( "X-App-OS", "android" );
        // Cookies are looked up by the URL's origin only, via getBaseUrl.
        Backend.addCookies( requestBuilder, url );
        Call call = client.newCall( requestBuilder.build() );
        BackendTask task = new BackendTask( call, callback, bWantBodyAsString );
        // The thread-pool executor lets several requests run in parallel instead of queueing on
        // AsyncTask's serial executor.
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        return call;
    }
    
    private static void addCookies( Request.Builder requestBuilder, String url )
    {
        String cookies = CookieManager.getInstance().getCookie( getBaseUrl( url ) );
        if ( cookies != null )
        {
            Log.v( TAG, "addCookies: " + cookies );
            // header() replaces any Cookie header already on the builder rather than adding a
            // second one.
            requestBuilder.header( "Cookie", cookies );
        }
    }
    
    private static RequestBody createRequestBody( HashMap<String,Object> postData )
    {
        String key;
        MultipartBody.Builder formDataBuilder = null;
        // A null map yields a null body; an empty map yields a builder with no parts, whose
        // build() OkHttp rejects with IllegalStateException.
        if ( postData != null )
        {
            formDataBuilder = new MultipartBody.Builder()
                .setType( MultipartBody.FORM );
            for ( String k : postData.keySet() )
            {
                // collections are sent as indexed fields: key[0], key[1], ...
                if ( postData.get( k ) instanceof Collection )
                {
                    // E.g. {"ids":[3,5]} sends ids[0]=3 and ids[1]=5; each element is stringified,
                    // so a null element becomes "null", and an empty collection sends nothing.
                    int i = 0;
                    for ( Object o : (Collection<Object>) postData.get( k ) )
                    {
                        key = k + "[" + i++ + "]";
                        formDataBuilder.addFormDataPart( key, "" + o );
                        Log.v( TAG, "createRequestBody, postData, added: " + key + " => " + o );
                    }
                    continue;
                }
                key = k;
                // Every value that is not a Collection must be a String; an Integer, for example,
                // throws ClassCastException here.
                String value = (String) postData.get( key );
                formDataBuilder.addFormDataPart( key, value );
                Log.v( TAG, "createRequestBody, postData, added: " + key + " => " + value );
                
            }
        }
        return formDataBuilder != null ? formDataBuilder.build() : null;
    }
    
    /**
     * Validates the envelope and extracts "body". Each check that fails throws, with a message the
     * callback later receives through onFailure. An object body becomes a map; a string body is
     * returned as it stands; any other body type yields null, which BackendTask reports as a
     * failure.
     */
    private static Object parseJsonResponse( JSONObject jbResponse )
        throws Exception
    {
        Object result = null;
        if ( jbResponse == null )
            return null;
        if ( jbResponse.toString().equals( "{}" ) )
        {
            throw new Exception( "Empty JSON {}" );
        }
        else if ( ! jbResponse.has( "head" ) )
        {
            // missing head?
            throw new Exception( "Missing 'head' in response" );
        }
        
        JSONObject head = jbResponse.getJSONObject( "head" );
        if ( ! head.has( "status" ) )
        {
            // missing head.status?
            throw new Exception( "Missing 'head'=>'status' in response" );
        }
        
        Object status = head.get( "status" );
        // status is compared as an object, so a non-string such as true also fails; e.g.
        // {"head":{"status":"error"},"body":"x"} throws "Response in head status: error, body: x".
        if ( ! "ok".equals( status ) )
        {
            // head status != ok
            if ( ! jbResponse.has( "body" ) )
                throw new Exception( "Response in head status: " + status + ", no body" );
            throw new Exception( "Response in head status: " + status + ", body: " + jbResponse.get( "body" ) );
        }
        
        if ( ! jbResponse.has( "body" ) )
        {
            // missing body?
            throw new Exception( "Missing 'body' in response" );
        }
        
        Object body = jbResponse.get( "body" );
        if ( body instanceof JSONObject )
        {
            HashMap<String,Object> bodyMap = new HashMap<>();
            JSONObject bodyJson = (JSONObject) body;
            Iterator keys = bodyJson.keys();
            
            while ( keys.hasNext() )
            {
                String key = (String) keys.next();
                Object item;
                // Nested objects go through HJSONfunctions.objectToMap, an empty array through
                // arrayToMap and a non-empty one through arrayToList; other values become strings,
                // e.g. 5 becomes "5".
                if ( bodyJson.get( key ) instanceof JSONObject )
                    item = HJSONfunctions.objectToMap( bodyJson.getJSONObject( key ) );
                else if ( bodyJson.get( key ) instanceof JSONArray )
                {
                    JSONArray jsonArray = bodyJson.getJSONArray( key );
                    item = jsonArray.length() == 0 ? HJSONfunctions.arrayToMap( jsonArray ) : HJSONfunctions.arrayToList( jsonArray );
                }
                else
                    item = bodyJson.getString( key );
                bodyMap.put( key, item );
            }
            result = bodyMap;
        }
        else if ( body instanceof String )
        {
            result = body;
        }
        
        return result;
    }

    private static String getBaseUrl( String url )
    {
        URL baseUrl = null; 
        try
        {
            baseUrl = new URL( url );
        }
        catch ( Exception e )
        {
            Log.e( TAG, "getBaseUrl, Exception: " + e.getMessage() );
        }
        if ( baseUrl == null )
            return null;
        return baseUrl.getProtocol() + "://" + baseUrl.getAuthority();
    }
    
    /* INNER CLASS LogInterceptor *************************************************** */
    static class LogInterceptor implements Interceptor
    {
        private static final String
            TAG = Backend.TAG + " > LogInterceptor";
        
        @Override
        public Response intercept( Chain chain )
            throws IOException
        {
            String userAgent = System.getProperty( "http.agent" );
            // NFD splits accented letters into base letter plus combining mark, and the next line
            // drops non-ASCII characters, so "é" ends up as "e"; OkHttp rejects non-ASCII header
            // values.
            userAgent = Normalizer.normalize( userAgent, Normalizer.Form.NFD );
            userAgent = userAgent.replaceAll( "[^\\p{ASCII}]", "" );
            Request request = chain.request()
                .newBuilder()
                .header( "User-Agent", userAgent )
                .build();

            // As a network interceptor it runs once per network request, redirects included, so
            // chain.connection() is set and the logged headers are the ones actually sent.
            long t1 = System.nanoTime();
            Log.v( TAG, String.format(
                "SENDING: request %s on %s%n%s",
                request.url(), chain.connection(), request.headers() ) );

            Response response = chain.proceed( request );

            long t2 = System.nanoTime();
            String logRow = String.format(
                "RECEIVED: response for %s%nCODE: %s, protocol: %s, in: %.1f ms%n%s",
                response.request().url(), response.code(), response.protocol(),
                (t2 - t1) / 1e6d, response.headers() );
            // Non-2xx responses are only logged at error level here; BackendTask decides how they
            // fail.
            if ( response.isSuccessful() )
                Log.v( TAG, logRow );
            else
                Log.e( TAG, logRow );

            return response;
        }
    }
    
    /* INNER CLASS BackendTask ****************************************************** */
    static class BackendTask extends AsyncTask<Void,Void,Void>
    {
        /* CONFIGURATION ************************************************************** */
        private static final String TAG = "BackendTask";
        
        /* INSTANCE ******************************************************************* */
        private Call call;
        private boolean bWantBodyAsString;
        private BackendCallback callback;
        
        /**
         * Set on the background thread and read in onPostExecute; null there means success.
         */
        private Exception exception;
        private Response response;
        /**
         * At most one of bodyAsString and bodyAsMap is set, depending on the type of the
         * envelope's body.
         */
        private String bodyAsString;
        private HashMap<String,Object> bodyAsMap;
        
        /* ********************************************************************************************
         * Constructor
         * 
         */
        public BackendTask( Call call, BackendCallback callback, boolean bWantBodyAsString )
        {
            this.call = call;
            this.callback = callback;
            this.bWantBodyAsString = bWantBodyAsString;
        }
        
        /* ********************************************************************************************
         * On background thread
         * 
         */
        @Override
        protected Void doInBackground( Void... v )
        {
            // Each failing step stores an exception and returns early; onPostExecute picks
            // onResponse or onFailure from that alone.
            String body;
            Object resultParsed;
            
            Log.v( TAG, "doInBackground: " + getCallRequestString() );
            
            if ( call == null )
                {
                this.exception = new Exception( "Call is null" );
                return null;
                }
            
            // call
            try
                {
                // A synchronous execute on the pool thread; a cancelled call or network error
                // arrives here as IOException.
                response = call.execute();
                }
            catch ( IOException e )
                {
                this.exception = e;
                return null;
                }
            
            // The response stays in the field even after close, but the stored exception routes it
            // to onFailure.
            if ( ! response.isSuccessful() )
                {
                response.close();
                this.exception = new IOException( "Unexpected code " + response );
                return null;
                }
            
            // only if response.isSuccessful
            try
                {
                // string() reads and closes the body, so callbacks receive a response whose body
                // is already consumed and cannot be read again.
                body = response.body().string();
                }
            catch ( IOException e )
                {
                this.exception = e;
                return null;
                }
            if ( body == null )
                {
                this.exception = new Exception( "Body string is null" );
                return null;
                }
            
            // parse JSON result
            try
                {
                // A top-level JSON array or non-JSON text makes the JSONObject constructor throw,
                // which the catch below stores.
                resultParsed = parseJsonResponse( new JSONObject( body ) );
                if ( resultParsed == null )
                    {
                    this.exception = new Exception( "Response JSON result is null" );
                    return null;
                    }
                if ( resultParsed instanceof String )
                    {
                    this.bodyAsString = (String) resultParsed;
                    }
                else if ( resultParsed instanceof HashMap )
                    {
                    this.bodyAsMap = (HashMap<String,Object>) resultParsed;
                    }
                }
            catch ( Exception e )
                // catch JSONException, other exceptions
                {
                this.exception = e;
                return null;
                }
            
            // Reached only after a successful parse, so cookies from non-2xx or malformed
            // responses are never stored.
            parseReceivedCookies();
            
            // E.g. a valid response with a string body on a call that expects a map fails with
            // "Response body map is null", though its cookies were already stored.
            if ( bWantBodyAsString )
            {
                if ( bodyAsString == null )
                    this.exception = new Exception( "Response body string is null" );
            }
            else
            {
                if ( bodyAsMap == null )
                    this.exception = new Exception( "Response body map is null" );
            }
            
            return null;
        }
        
        // copies Set-Cookie headers of the response into the WebView cookie manager
        private void parseReceivedCookies()
        {
            String baseUrl, cookieString;
            CookieManager webCookieManager;
            long maxAge;
            String path, domain;
            
            if ( response == null )
                return;
            
            if ( ! response.headers( "Set-Cookie" ).isEmpty() )
            {
                baseUrl = getCallBaseUrl();
                webCookieManager = CookieManager.getInstance();
                
                for ( String c : response.headers( "Set-Cookie" ) )
                {
                    // parse returns a list; only its first cookie is used for each header.
                    HttpCookie cookie = HttpCookie.parse( c ).get( 0 );
                    if ( cookie == null )
                        continue;
                    
                    maxAge = cookie.getMaxAge();
                    path = cookie.getPath();
                    domain = cookie.getDomain();
                    
                    cookieString = cookie.getName() + "=" + cookie.getValue();
                    // maxAge -1 means a session cookie with no expiry; otherwise max-age becomes
                    // an absolute date, e.g. 3600 s gives now + 3,600,000 ms formatted by
                    // HTime.ms2gmt.
                    if ( maxAge > -1 )
                        cookieString += "; expires=" + HTime.ms2gmt( System.currentTimeMillis() + maxAge * 1000L );
                    if ( path != null )
                        cookieString += "; path=" + path;
                    if ( domain != null )
                        cookieString += "; domain=" + domain;
                    
                    Log.v( TAG, "parseReceivedCookies, cookie to set in manager: " + cookieString );
                    // Stored under the origin of the call's request URL, the one cookies were read
                    // for in addCookies.
                    webCookieManager.setCookie( baseUrl, cookieString );
                }
                
                // flush() persists on API 22 and later; older versions use the legacy
                // CookieSyncManager.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 )
                    webCookieManager.flush();
                else
                    CookieSyncManager.getInstance().sync();
            }
            
        }

        /* ********************************************************************************************
         * On UI thread
         * 
         */
        @Override
        protected void onPostExecute( Void v )
        {
            // Runs on the UI thread; on success one of bodyAsMap and bodyAsString is null,
            // matching the body type the envelope returned.
            if ( this.exception == null )
                {
                Log.v( TAG, "onPostExecute: backend response is OK, for: " + getCallRequestString() );
                if ( callback != null )
                    callback.onResponse( call, response, this.bodyAsMap, this.bodyAsString );
                }
            else
                {
                Log.e( TAG, "onPostExecute: FAILURE"
                    + ( this.exception != null 
                        ? ", " + this.exception.getClass().getSimpleName() + ": " + this.exception.getMessage()
                        : "" )
                    + ", for: " + getCallRequestString() );
                if ( callback != null )
                    callback.onFailure( call, this.exception );
                }
            // Without a callback the result is only logged.
            if ( callback == null )
                Log.w( TAG, "onPostExecute: callback is null, do nothing, for: " + getCallRequestString() );
        }
        
        /**
         * Used only for log lines; null without a call or request.
         */
        private String getCallRequestString()
        {
            if ( call == null ) return null;
            if ( call.request() == null ) return null;
            return call.request().toString();
        }
        
        /**
         * Same origin reduction as getBaseUrl, taken from the call's request URL.
         */
        private String getCallBaseUrl()
        {
            URL baseUrl = null; 
            
            if ( call == null ) return null;
            if ( call.request() == null ) return null;
            try
            {
                baseUrl = call.request().url().url();
            }
            catch ( Exception e )
            {
                Log.e( TAG, "getCallBaseUrl, Exception: " + e.getMessage() );
            }
            if ( baseUrl == null )
                return null;
            return baseUrl.getProtocol() + "://" + baseUrl.getAuthority();
        }
    }
    
    
    
    /* INNER INTERFACE BackendCallback ********************************************** */
    public interface BackendCallback
    {
        /**
         * bodyMap and bodyString are never both set; the response body has already been read.
         */
        public void onResponse( Call call, Response response, HashMap<String,Object> bodyMap, String bodyString );
        public void onFailure( Call call, Exception exception );
    }
}
