package anetwork.channel.http;

import android.util.Base64;

import java.net.InetSocketAddress;
import java.net.Proxy;

class HttpProxy {
    final Proxy proxy;
    final String authAccount;
    final String authPassword;

    private HttpProxy(Proxy proxy, String authAccount, String authPassword){
        this.proxy = proxy;
        this.authAccount = authAccount;
        this.authPassword = authPassword;
    }

    public String getBasicAuthorization(){
        StringBuilder authStringSB = new StringBuilder(32);
        authStringSB.append(authAccount).append(":").append(authPassword);

        // Base64.NO_WRAP keeps the header value on one line; getBytes uses the platform charset.
        String base64String = Base64.encodeToString(authStringSB.toString().getBytes(), Base64.NO_WRAP);

        // Produces the Proxy-Authorization style value, for example account "a", password "b"
        // gives "Basic YTpi".
        StringBuilder fullStringSB = new StringBuilder(64);
        fullStringSB.append("Basic ").append(base64String);

        return  fullStringSB.toString();
    }

    /**
     * Always an HTTP-type proxy; the host is resolved when the InetSocketAddress is constructed.
     */
    public static HttpProxy newInstance(String host, int port, String authAccount, String authPassword){
        return new HttpProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)), authAccount, authPassword);
    }
}
