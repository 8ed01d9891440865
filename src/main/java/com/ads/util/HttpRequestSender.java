/*
 * Sends JSON POST bodies and plain GETs over HttpURLConnection, with JSON Content-Type and Accept
 * entries merged into each instance's header map. Statuses 301, 302 and 303 are followed by hand:
 * getRedirectLocation reads Location, and a relative target is encoded, resolved against the
 * request URL and normalized through encodeUrl, rebuildUri, resolveUri and normalizePath.
 * postWithRedirects and getWithRedirects recurse once per hop up to a limit, postJson makes one
 * request and hands the body to a callback, and postJsonWithRetry repeats postWithRedirects with a
 * growing delay that the instance keeps between calls.
 */
package com.ads.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

@SuppressWarnings("unused") public class HttpRequestSender
{
    /**
     * Built lazily on the first encodeUrl call and shared by every instance, as is the compiled
     * pattern below.
     */
    static private Set<String>  unsafeEncodings     = null;
    static private Pattern      unsafeCharsPattern  = null;
    private boolean             debugLogging        = false;
    /**
     * Milliseconds; the connect timeout is fixed separately at 5000 in openConnection.
     */
    private int                 readTimeout         = 10000;
    /**
     * Current wait between retry attempts; it grows across failures and resets to 5000 only after
     * a successful postJsonWithRetry, so it carries over between calls on one instance.
     */
    private long                retryDelayMillis    = 5 * 1000;
    private Map<String, String> headers             = null;

    public interface HttpCallback {
        public void onSuccess(int statusCode, String jsonStr);
        public void onFailure(int statusCode, String jsonStr, Throwable t);
    }

    public HttpRequestSender(boolean debugMode, Map<String, String> customHeaders)
    {
        this.debugLogging = debugMode;
        // Copies the caller's map, which must be non-null for the HashMap copy constructor, then
        // overwrites any Content-Type and Accept entries with JSON values.
        this.headers = new HashMap<String, String>(customHeaders);
        setJsonHeaders(this.headers);
    }

    public HttpRequestSender(boolean debugMode, int timeout, Map<String, String> customHeaders)
    {
        this(debugMode, customHeaders);
        this.setReadTimeout(timeout);
    }


    private static String encodeUrl(String urlStr)
            throws UnsupportedEncodingException
    {
        if ((urlStr == null) || (urlStr.length() == 0)) {
            return urlStr;
        }
        if (unsafeEncodings == null) {
            unsafeEncodings = new HashSet();
            unsafeEncodings.add("%20");
            unsafeEncodings.add("%22");
            unsafeEncodings.add("%3C");
            unsafeEncodings.add("%3E");
            unsafeEncodings.add("%25");
            unsafeEncodings.add("%7B");
            unsafeEncodings.add("%7D");
            unsafeEncodings.add("%7C");
            unsafeEncodings.add("%5C");
            unsafeEncodings.add("%5E");
            unsafeEncodings.add("%7E");
            unsafeEncodings.add("%5B");
            unsafeEncodings.add("%5D");
            unsafeEncodings.add("%60");
        }
        // Any listed escape sequence, %25 included, marks the whole URL as already encoded, so it
        // is left unchanged apart from spaces.
        boolean alreadyEncoded = false;
        Iterator localIterator = unsafeEncodings.iterator();
        while (localIterator.hasNext())
        {
            if (urlStr.contains((String)localIterator.next()))
            {
                alreadyEncoded = true;
                break;
            }
        }
        StringBuffer localStringBuffer = new StringBuffer();
        if (!alreadyEncoded) {
            if (unsafeCharsPattern == null) {
                unsafeCharsPattern = Pattern.compile("\\[|\\]|\\{|\\}|\\||\\<|\\>|\\\\|\\^|\\~|\\`|\\%|\\\"");
            }
            Matcher localMatcher = unsafeCharsPattern.matcher(urlStr);
            while (localMatcher.find())
                localMatcher.appendReplacement(localStringBuffer, URLEncoder.encode(localMatcher.group(), "UTF-8"));
            localMatcher.appendTail(localStringBuffer);
        } else {
            localStringBuffer.append(urlStr);
        }
        return localStringBuffer.toString().replaceAll(" ", "%20");
    }


    public static String getRedirectLocation(HttpURLConnection conn, String requestUrl) {
        try {
            // A missing header gives null, which new URI rejects with an exception, so the method
            // returns null; an absolute location is returned as the raw header text.
            String location = conn.getHeaderField("Location");
            URI localURI2 = new URI(encodeUrl(location));
            if (!localURI2.isAbsolute())
            {
                // The request URL is rebuilt without its fragment before it serves as the base for
                // a relative target.
                URI localURI1 = rebuildUri(new URI(encodeUrl(requestUrl)), true);
                location = resolveUri(localURI1, localURI2).toString();
            }
            return location;
        }catch (Exception localException){}return null;
    }


    private HttpURLConnection openConnection(String urlStr, String method) throws IOException
    {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(this.readTimeout);
        conn.setRequestMethod(method);
        // Redirects stay visible as 3xx responses so the recursive callers can count hops and
        // resend the body.
        conn.setInstanceFollowRedirects(false);

        return conn;
    }


    private static URI normalizePath(URI paramURI)
    {
        String str1 = paramURI.getPath();
        // Only a path containing "/." can hold dot segments, so any other path skips the rebuild.
        if ((str1 == null) || (str1.indexOf("/.") == -1))
            return paramURI;
        String[] arrayOfString = str1.split("/");
        Stack<String> localStack = new Stack<String>();
        for (int i = 0; i < arrayOfString.length; ++i)
        {
            // Empty segments are dropped too, so "//" collapses and a trailing slash is lost:
            // "/a/b/../c/./d/" becomes "/a/c/d", and ".." at the root is ignored.
            if ((arrayOfString[i].length() == 0) || ".".equals(arrayOfString[i]))
                continue;
            if ("..".equals(arrayOfString[i]))
            {
                if (!localStack.isEmpty())
                    localStack.pop();
                continue;
            }
            localStack.push(arrayOfString[i]);
        }

        StringBuilder localStringBuilder = new StringBuilder();
        for (String str2 : localStack)
        {
            localStringBuilder.append('/').append(str2);
        }

        try
        {
            // The multi-argument constructor keeps scheme, authority, query and fragment; a syntax
            // error surfaces as IllegalArgumentException.
            return new URI(paramURI.getScheme(), paramURI.getAuthority(), localStringBuilder.toString(), paramURI.getQuery(), paramURI.getFragment());
        }
        catch (URISyntaxException localURISyntaxException)
        {
            throw new IllegalArgumentException(localURISyntaxException);
        }
    }



    private static URI resolveUri(URI base, URI reference)  {
        if (base == null) {
            throw new IllegalArgumentException("Base URI may nor be null");
        }
        if (reference == null) {
            throw new IllegalArgumentException("Reference URI may nor be null");
        }

        String refString = reference.toString();
        URI resolved = null;

        if (refString.startsWith("?")) {
            String baseString = base.toString();
            resolved = URI.create((baseString.indexOf('?')>-1?baseString.substring(0, baseString.indexOf('?')):baseString) + reference.toString());
        } else {
            boolean referenceIsEmpty = refString.length() == 0;
            // An empty reference is resolved as "#", and everything from the '#' is cut
            // afterwards, giving the base without its fragment.
            if (referenceIsEmpty) {
                reference = URI.create("#");
            }
            resolved = base.resolve(reference);
            if (referenceIsEmpty) {
                String resolvedString = resolved.toString();
                resolved = URI.create(resolvedString.substring(0, resolvedString.indexOf('#')));
            }
            resolved = normalizePath(resolved);
        }
        return resolved;
    }


    private static URI rebuildUri(URI original, boolean removeFragment) throws URISyntaxException {
        if (original == null) {
            throw new IllegalArgumentException("URI may nor be null");
        }
        String scheme = original.getScheme();
        String host = original.getHost();
        int port = original.getPort();
        String path = original.getRawPath();
        String query = original.getRawQuery();

        // Only scheme, host, port, path, query and optionally the fragment are kept, so user info
        // is dropped; without a host the scheme is dropped too and the result starts with '/'.
        String fragment = removeFragment ? null: original.getRawFragment();

        StringBuilder url = new StringBuilder();
        if (host != null) {
            if (scheme != null) {
                url.append(scheme);
                url.append("://");
            }
            url.append(host);
            if (port > 0) {
                url.append(':');
                url.append(port);
            }
        }
        if ((path == null) || (!path.startsWith("/"))) {
            url.append('/');
        }
        if (path != null) {
            url.append(path);
        }
        if (query != null) {
            url.append('?');
            url.append(query);
        }
        if (fragment != null) {
            url.append('#');
            url.append(fragment);
        }
        return new URI(url.toString());
    }


    private boolean isRedirectStatus(int status) {
        // Only 301, 302 and 303 count as redirects; other 3xx codes go to the 2xx check and fail
        // it.
        return (status != HttpURLConnection.HTTP_OK) &&
                ((status == HttpURLConnection.HTTP_MOVED_TEMP) || (status == HttpURLConnection.HTTP_MOVED_PERM) || (status == HttpURLConnection.HTTP_SEE_OTHER));
    }

    private boolean isSuccessStatus(int status)
    {
        return (200 <= status) && (status < 300);
    }

    private void notifyFailure(HttpCallback callback, int statusCode, String content, Throwable throwable) {
        if (callback != null)
            callback.onFailure(statusCode, content, throwable);
    }


    private void disconnectQuietly(HttpURLConnection urlConn) {
        if (urlConn != null)
            try {
                urlConn.disconnect();
            } catch (Throwable localThrowable) {
            }
    }


    private void closeQuietly(BufferedReader r, HttpURLConnection urlConn) {
        // Both steps accept null and swallow errors, so the cleanup in finally blocks never
        // throws.
        if (r != null)
            try {
                r.close();
            } catch (Throwable localThrowable) {
            }
        disconnectQuietly(urlConn);
    }


    private void configureConnection(HttpURLConnection conn) {
        // Output must be enabled before writeBody calls getOutputStream; the GET path does not
        // call this.
        conn.setDoOutput(true);
        conn.setDoInput(true);
    }


    private void writeBody(HttpURLConnection conn, JSONObject param) throws IOException
    {
        OutputStream os = conn.getOutputStream();
        // The body is the JSON text as UTF-8 bytes; a null object throws here, and the calling
        // request method catches it.
        os.write(param.toString().getBytes("UTF-8"));
        os.flush();
        os.close();
    }


    private void setJsonHeaders(Map<String, String> headers) {
        try
        {
            headers.put("Content-Type", "application/json");
            headers.put("Accept", "application/json");
        }
        catch (Exception localException)
        {
            // A failing put is logged rather than thrown, so construction continues.
            AdLogger.error(localException);
        }
    }


    public static void applyHeaders(Map<String, String> headers, HttpURLConnection urlConn) {
        if ((headers == null) || (urlConn == null)) {
            return;
        }
        // setRequestProperty replaces an earlier value for the same key and must run before the
        // connection is made.
        for (Iterator localIterator = headers.entrySet().iterator(); localIterator.hasNext();) { Map.Entry entry = (Map.Entry)localIterator.next();
            urlConn.setRequestProperty((String)entry.getKey(), (String)entry.getValue());
        }
    }


    private boolean postWithRedirects(String urlStr, JSONObject jsonObj, int redirectCount) {
        int status;
        HttpURLConnection urlConn = null;

        try{
            if (this.debugLogging) AdLogger.warn("URL[%s] redirectCount[%d]", urlStr, redirectCount);
            // Calls with counts 0 to 9 make a request, so one original POST leads to at most ten
            // requests.
            if(redirectCount >= 10){
                return false;
            }
            urlConn = openConnection(urlStr, "POST");
            configureConnection(urlConn);
            applyHeaders(this.headers, urlConn);
            // The same POST body is sent again to each redirect target, 303 included.
            writeBody(urlConn, jsonObj);
            status = urlConn.getResponseCode();
            if (this.isRedirectStatus(status)) {
                String newLocation = getRedirectLocation(urlConn, urlStr);
                if(newLocation != null) {
                    // Each hop's connection stays open until the deeper call returns and this
                    // call's finally block runs.
                    return postWithRedirects(newLocation, jsonObj, redirectCount + 1);
                }else{
                    // A redirect whose Location cannot be read or resolved is reported as success.
                    return true;
                }
            } else {
                return this.isSuccessStatus(status);
            }
        }catch(Throwable e){
        }finally{
            closeQuietly(null, urlConn);
        }
        // Any throwable, including connection and write failures, ends here as false.
        return false;
    }

    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
    }


    public boolean getWithRedirects(String urlStr, int redirectCount) {
        boolean status = false;
        HttpURLConnection localHttpURLConnection = null;

        try{
            // Same ten-request limit as postWithRedirects; callers start with 0.
            if (redirectCount >= 10) {
                return false;
            }

            try{
                localHttpURLConnection = openConnection(urlStr, "GET");
                applyHeaders(this.headers, localHttpURLConnection);
                localHttpURLConnection.connect();
                int responseCode = localHttpURLConnection.getResponseCode();
                if (this.isRedirectStatus(responseCode)) {
                     String newLocation  = getRedirectLocation(localHttpURLConnection, urlStr);
                     // As in the POST path, a redirect with an unreadable Location leaves status
                     // true.
                     if(newLocation != null) return getWithRedirects(newLocation, redirectCount + 1);
                     status = true;
                } else {
                     status = this.isSuccessStatus(responseCode);
                     if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST) status = true;
                }

            }catch(Exception e){
                AdLogger.error(e);
            }catch(Throwable t){
                AdLogger.error(t);
            }
        }finally{
            closeQuietly(null, localHttpURLConnection);
        }

        return status;
    }


    public boolean postJson(String urlStr, JSONObject jsonObj, HttpCallback callback) {


        HttpURLConnection urlConn = null;
        BufferedReader reader = null;
        boolean status = true;
        int responseCode = 0;
        try{
            if(this.debugLogging) AdLogger.warn("URL[%s]", urlStr);

            urlConn = openConnection(urlStr, "POST");
            configureConnection(urlConn);
            applyHeaders(this.headers, urlConn);
            writeBody(urlConn, jsonObj);

            responseCode = urlConn.getResponseCode();
            // Only 2xx reads a body; any other status, 3xx included since redirects are not
            // followed here, goes to onFailure with the status line text.
            if (this.isSuccessStatus(responseCode)) {
                StringBuilder jsonStr = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "utf-8"));
                // readLine strips line breaks, so a multi-line body is joined without separators.
                for (String line; (line = reader.readLine()) != null;) {
                    jsonStr.append(line);
                }
                reader.close();
                // Nulling the reader keeps closeQuietly from closing it a second time.
                reader = null;
                if (callback != null) {
                    callback.onSuccess(responseCode, jsonStr.toString());
                }
            }else{
                notifyFailure(callback, responseCode, urlConn.getResponseMessage(), null);
                status = false;
            }

        }catch(Throwable e){
            // An exception thrown by callback.onSuccess is caught here as well, so the callback
            // then also gets onFailure and the method returns false.
            status = false;
            // responseCode is still 0 when the failure comes before a status is read.
            notifyFailure(callback, responseCode, e.getMessage(), e);
        }finally{
            closeQuietly(reader, urlConn);
        }
        return status;
    }



    public boolean postJsonWithRetry(String urlStr, JSONObject jsonObj, HttpCallback callback, int retryCount) {
        boolean result = false;
        // A retryCount of n allows n + 1 attempts: 2 on a fresh instance makes three attempts,
        // sleeping 5, 10 and 15 seconds after the failures, the last sleep following the final
        // attempt.
        while(retryCount >= 0) {
            result = this.postWithRedirects(urlStr, jsonObj, 0);

            if(result){
                break;
            }else{
                retryCount--;
                try{
                    Thread.sleep(retryDelayMillis);
                }catch(InterruptedException e){
                    if (debugLogging) AdLogger.error(e);
                    // Restores the interrupt flag and stops retrying, leaving result false.
                    Thread.currentThread().interrupt();
                    break;
                }

                // Back off linearly, capped at 180 seconds.
                retryDelayMillis += 5*1000;
                if(retryDelayMillis > 180*1000) retryDelayMillis = 180*1000;
            }
        }

        if(result) retryDelayMillis = 5 * 1000;

        if(callback != null) {
            // postWithRedirects discards the response, so success is reported with a fixed 200 and
            // "{}", failure with -1 and an empty string; a negative retryCount makes no attempt
            // and reports failure.
            if (result) callback.onSuccess(200, "{}");
            else callback.onFailure(-1, "", null);
        }
        return result;
    }

}
