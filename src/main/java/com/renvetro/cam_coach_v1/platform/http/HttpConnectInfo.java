/*
 * Holds the parts of an HTTP target (scheme, host, port and path) plus a user and password. It
 * turns them into a URL string, a Basic Authorization value, a URL, or an HttpURLConnection that
 * is not yet connected. Each instance method passes the fields to a static form, and each step
 * builds on the one before it: toHttpURLConnection uses toURL, which uses toStringUrl. Failure to
 * build the string, parse the URL or open the connection gives null. As a Parcelable it can travel
 * in an Android Intent or Bundle; authCount and authHeader are not written to the parcel.
 */
package com.renvetro.cam_coach_v1.platform.http;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP connection info
 */
public class HttpConnectInfo implements Parcelable {

    private static final String TAG = "HttpConnectInfo";
    private static final boolean D = false;

    public String user;
    public String pass;
    public int authCount;
    /**
     * Set by HttpClientBase from a 401's WWW-Authenticate header and read by
     * HttpRequestRunnableAuth; the copy constructor, set and the parcel do not carry it.
     */
    public String authHeader;
    public String scheme;
    public String host;
    public int port;
    public String path;

    /**
     * Constructor.
     */
    public HttpConnectInfo() {
        user = null;
        pass = null;
        scheme = null;
        host = null;
        // -1 marks an unset port; toStringUrl still writes it, as host:-1.
        port = -1;
        path = null;
    }

    /**
     * Copies the six address and credential fields. A null info throws NullPointerException,
     * whereas set ignores null.
     */
    public HttpConnectInfo(HttpConnectInfo info) {
        if (null != info.user) {
            user = new String(info.user);
        } else {
            user = null;
        }
        if (null != info.pass) {
            pass = new String(info.pass);
        } else {
            pass = null;
        }
        if (null != info.scheme) {
            scheme = new String(info.scheme);
        } else {
            scheme = null;
        }
        if (null != info.host) {
            host = new String(info.host);
        } else {
            host = null;
        }
        port = info.port;
        if (null != info.path) {
            path = new String(info.path);
        } else {
            path = null;
        }
    }

    /**
     * Constructor.
     */
    public HttpConnectInfo(Parcel in) {
        // A null parcel gives the same empty values as the default constructor; fields are read in
        // the order writeToParcel writes them.
        if (null != in) {
            user = in.readString();
            pass = in.readString();
            scheme = in.readString();
            host = in.readString();
            port = in.readInt();
            path = in.readString();
        } else {
            user = null;
            pass = null;
            scheme = null;
            host = null;
            port = -1;
            path = null;
        }
    }

    /**
     * Copies into this existing object, which HttpRequestInfo needs because its connect info is
     * final. authCount and authHeader keep their current values, and a null info leaves everything
     * unchanged.
     */
    public void set(HttpConnectInfo info) {
        if (null != info) {
            if (null != info.user) {
                user = new String(info.user);
            } else {
                user = null;
            }
            if (null != info.pass) {
                pass = new String(info.pass);
            } else {
                pass = null;
            }
            if (null != info.scheme) {
                scheme = new String(info.scheme);
            } else {
                scheme = null;
            }
            if (null != info.host) {
                host = new String(info.host);
            } else {
                host = null;
            }
            port = info.port;
            if (null != info.path) {
                path = new String(info.path);
            } else {
                path = null;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flag) {
        // This order must match the Parcel constructor: user, pass, scheme, host, port, path.
        out.writeString(user);
        out.writeString(pass);
        out.writeString(scheme);
        out.writeString(host);
        out.writeInt(port);
        out.writeString(path);
    }

    public static final Parcelable.Creator<HttpConnectInfo> CREATOR = new Parcelable.Creator<HttpConnectInfo>() {
        @Override
        public HttpConnectInfo createFromParcel(Parcel in) {
            return new HttpConnectInfo(in);
        }

        @Override
        public HttpConnectInfo[] newArray(int size) {
            return new HttpConnectInfo[size];
        }
    };

    public String toString() {
        return getClass().getName() + "[user=" + user + ",pass=" + pass
                + ",scheme=" + scheme + ",host=" + host + ",port=" + port + ",path=" + path + ",]";
    }

    public String toStringUrl() {
        return toStringUrl(scheme,host,port,path);
    }

    public String toStringBasicAuth() {
        return toStringBasicAuth(user,pass);
    }

    public URL toURL() {
        return toURL(scheme,host,port,path);
    }

    public HttpURLConnection toHttpURLConnection() {
        return toHttpURLConnection(scheme,host,port,path);
    }

    public static String toStringUrl(String scheme, String host, int port, String path) {
        String ret = null;

        try {
            StringBuilder builder = new StringBuilder(scheme).append("://").append(host).append(":").append(port).append(path);
            ret = builder.toString();
        } catch (NullPointerException  e) {
        }

        return ret;
    }


    /**
     * Example: user a and pass b give a:b, which encodes as YTpi, so the result is Basic YTpi. A
     * null user or pass returns null.
     */
    public static String toStringBasicAuth(String user, String pass) {
        StringBuilder builder = new StringBuilder("Basic ");
        String ret = null;
        String auth = null;

        if ((null != user)&&(null != pass)) {
            auth = user + ':' + pass;
        }

        if (null != auth) {
            // getBytes uses the platform default charset.
            // NO_WRAP: a header value holds no line break.
            builder.append(Base64.encodeToString(auth.getBytes(),Base64.NO_WRAP));

            ret = builder.toString();
        }

        return ret;
    }

    public static URL toURL(String scheme, String host, int port, String path) {
        URL ret = null;
        String urlString = toStringUrl(scheme,host,port,path);

        if (null != urlString) {
            try {
                // A string the URL parser rejects gives null.
                ret = new URL(urlString);
            } catch (MalformedURLException e) {
            }
        }

        return ret;
    }

    public static HttpURLConnection toHttpURLConnection(String scheme, String host, int port, String path) {
        HttpURLConnection ret = null;
        URL url = toURL(scheme,host, port,path);

        if (null != url) {
            try {
                // openConnection only creates the connection object; the request runnable sets it
                // up and connects later.
                ret = (HttpURLConnection) url.openConnection();
            } catch (IOException e) {
            }
        }

        return ret;
    }
}
