/*
 * Signs in to a mobile web portal with a username and password, then fetches a given resource URL
 * using the same session. startWorking issues three requests in order through sendHTTPRequest: a
 * GET of the login page, a form POST of the credentials, then a GET of the rewritten resource URL.
 * Redirects are followed by hand so each Location can be inspected. Cookies from 200 responses and
 * a jsessionid taken from the first redirect that carries one live in instance fields and are
 * reused by every later request.
 */
package com.dalnoza.bhinstitute.mobxz.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public final class WebLauncher {

    private static final String TAG = WebLauncher.class.getSimpleName();

    /**
     * Cookies kept as bare "name=value" strings, at most one per name; each is sent as its own
     * Cookie header on every request, redirects included.
     */
    private List<String> cookies = new ArrayList<String>();
    /**
     * Path parameter such as "jsessionid=ABC" from a redirect Location, or null; once set it is
     * never replaced, and startWorking inserts it into the final URL.
     */
    private String session;

    public String startWorking(String resourceUrl, String username, String password) {
        // This setting is static, so it turns off automatic redirects for every HttpURLConnection
        // in the process; sendHTTPRequest relies on it to see 301/302/303 responses and read their
        // Location.
        HttpURLConnection.setFollowRedirects(false);

        String mobileUrl = Constants.MOBILE_URL + "/login.html";
        // The result is ignored; the GET only gathers cookies or a session id before the login
        // POST.
        sendHTTPRequest(mobileUrl, null, null);

        Hashtable<String,String> header = new Hashtable<String, String>();
        header.put("Referer", "http://m.portal.example:8181/bh/login.html");
        header.put("Connection", "keep-alive");
        header.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        header.put("Content-Type","application/x-www-form-urlencoded");

        String content = "u=" + encodeFormValue(username) + "&p=" + encodeFormValue(password) + "&login=Login&remember_me=true";
        // Counts characters rather than bytes, but sendHTTPRequest replaces this header with the
        // byte length of the body it writes.
        header.put("Content-Length", ""+content.length());

        mobileUrl = Constants.MOBILE_URL + "/s.html";
        sendHTTPRequest(mobileUrl, content.getBytes(), header);

        header.clear();
        header.put("Host","m.portal.example:8181");
        header.put("User-Agent","Mozilla/5.0 (Windows NT 6.1; rv:14.0) Gecko/20100101 Firefox/14.0.1");
        header.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        header.put("Accept-Language","en-us,en;q=0.5");
        header.put("Accept-Encoding","gzip, deflate");
        header.put("Connection","keep-alive");

        try {
            resourceUrl = URLDecoder.decode(resourceUrl,"UTF-8");
            String requestUrl = resourceUrl;

            // Drop the jsessionid path parameter, keeping anything from the following '&'
            int jsessionstart = requestUrl.indexOf(";jsessionid");
            if (-1 < jsessionstart) {
                requestUrl = requestUrl.substring(0,jsessionstart);

                // The '&' is searched in the untrimmed string from the cut point, so a suffix such
                // as "&q=1" after the session id is kept.
                int andStart = resourceUrl.indexOf("&",jsessionstart);
                if (-1 < andStart) {
                    requestUrl = requestUrl + resourceUrl.substring(andStart);
                }
            }

            URL realURL = new URL(requestUrl);
            String port = realURL.getPort() == -1 ? "" : ":" + realURL.getPort();
            String query = realURL.getQuery() == null ? "" : "?" + realURL.getQuery();
            if (session != null) {
                requestUrl = realURL.getProtocol() + "://" + realURL.getHost() + port + realURL.getPath() + ";" + session + query;
            }
            else {
                requestUrl = realURL.getProtocol() + "://" + realURL.getHost() + port + realURL .getPath() + query;
            }

            resourceUrl = requestUrl;
        }
        catch (Exception e) {
            // On a decoding or parsing failure the request still goes out, using resourceUrl as it
            // stood, already decoded if decoding succeeded.
            e.printStackTrace();
        }

        // The result is either an off-site redirect target or null.
        return sendHTTPRequest(resourceUrl, null, null);
    }

    private static String encodeFormValue(String value) {
        try {
            // String.valueOf turns a null argument into the text "null" instead of throwing.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * Follows redirects back to the mobile site in a loop and returns the first Location pointing
     * elsewhere. It returns null after a 200, after any other status code, or after any exception.
     * Headers and the POST body are applied only to the first hop; every followed redirect is a
     * plain GET.
     */
    private String sendHTTPRequest(String path, byte[] postContent, Hashtable<String ,String> header) {
        try {
            URL url = null;
            boolean redirect = false;

            while (true) {
                Log.v(TAG, "PATH - " + path);

                url = new URL(path);

                HttpURLConnection hpCon = (HttpURLConnection)url.openConnection();

                if (!cookies.isEmpty()) {
                    for (int i=0; i<cookies.size(); i++) {
                        hpCon.addRequestProperty("Cookie", cookies.get(i));
                    }
                }

                // Timeouts are in milliseconds: 120 seconds to read, 60 seconds to connect.
                hpCon.setReadTimeout(1000*120);
                hpCon.setConnectTimeout(1000*60);
                hpCon.setDoInput(true);

                if (!redirect){
                    if (header != null && !header.isEmpty()){
                        Iterator<String> keyIterator = header.keySet().iterator();
                        while(keyIterator.hasNext()){
                            String key = keyIterator.next();
                            hpCon.addRequestProperty(key, header.get(key));
                        }
                    }

                    if (postContent != null){
                        // setRequestProperty overwrites any Content-Length added from the caller's
                        // header table just above.
                        hpCon.setRequestProperty("Content-Length", ""+postContent.length);
                        hpCon.setRequestMethod("POST");
                        hpCon.setDoOutput(true);

                        OutputStream outstream = hpCon.getOutputStream();
                        outstream.write(postContent);
                        outstream.flush();
                        outstream.close();
                    }
                    else {
                        hpCon.setRequestMethod("GET");
                    }
                }
                else {
                    hpCon.setRequestMethod("GET");
                }

                int responseCode = hpCon.getResponseCode();
                String location = null;

                switch (responseCode) {
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        location = hpCon.getHeaderField("Location");
                        if (session == null) {
                            // extractSessionId returns null when the Location has no jsessionid,
                            // so a later redirect in the same or a later call can still set it.
                            session = extractSessionId(location);
                            Log.v(TAG, "Sessionn found in URL - " + session);
                        }

                        if (!location.startsWith("http://"))
                            location = new URL(url, location).toString();

                        path = location;

                        // Only redirects back to the mobile site are followed; others go to the caller
                        if (location.startsWith(Constants.MOBILE_URL)) {
                            Log.v(TAG, "Redirecting - " + location);
                            redirect = true;
                        }
                        else {
                            return location;
                        }
                        break;

                    case HttpURLConnection.HTTP_OK:
                        int i = 0;
                        // Header fields are walked by index until getHeaderField returns null,
                        // because the same name can appear many times, once per Set-Cookie.
                        while (hpCon.getHeaderField(i) != null) {
                            String sHeaderName = hpCon.getHeaderFieldKey(i);
                            if(sHeaderName != null && sHeaderName.startsWith("Set-Cookie")) {

                                String sCookie = hpCon.getHeaderField(i);
                                Log.v(TAG, "Setting the cookie - " + sCookie);


                                int iPos = sCookie.indexOf(';');
                                if(iPos == -1)
                                    iPos = sCookie.length();
                                int nameEnd = sCookie.indexOf('=');
                                String sCookieName = sCookie.substring(0,nameEnd);

                                // An older cookie with the same name is dropped first, so a new
                                // value replaces it instead of being duplicated; breaking right
                                // after remove keeps the for-each iterator from being used on the
                                // changed list.
                                for(String c: cookies) {
                                    nameEnd = c.indexOf('=');
                                    String sStoredCookieName = c.substring(0,nameEnd);
                                    if(sStoredCookieName.equals(sCookieName)){
                                        cookies.remove(c);
                                        break;
                                    }
                                }

                                // Cuts attributes such as Path or Expires, keeping only the
                                // "name=value" part before the first ';'.
                                sCookie = sCookie.substring(0,iPos);
                                // A LoginID cookie still removes any stored cookie of that name
                                // above, but is not stored again.
                                if (!sCookie.startsWith("LoginID")) {
                                    Log.v(TAG, "Cookie received - " + sCookie);
                                    cookies.add(sCookie);
                                }
                            }
                            i++;
                        }


                        // The body is read to its end and then discarded.
                        InputStream inStream = 	hpCon.getInputStream();
                        byte[] buff = new byte[1024];
                        ByteArrayOutputStream byteout = new 		ByteArrayOutputStream();
                        while(true) {
                            int len = inStream.read(buff);
                            if (-1 == len) {
                                break;
                            }
                            byteout.write(buff,0,len);
                        }

                        inStream.close();
                        return null;

                    default:
                        Log.v(TAG, "FAILED!!!! - Response Code = " + responseCode);
                        return null;
                }
            }
        }
        catch (Throwable e){
            e.printStackTrace();
        }

        return null;
    }

    private String extractSessionId(String location) {
        String sValue = null;

        int iStart = location.indexOf(";jsessionid");
        if (-1 < iStart) {
            int iEnd = location.indexOf("&", iStart);
            if (-1 == iEnd)
                iEnd = location.length();
            int iQuery = location.indexOf("?", iStart);
            if (-1 < iQuery && iQuery < iEnd)
                iEnd = iQuery;

            sValue = location.substring(iStart + 1, iEnd);
        }

        return sValue;
    }

}
