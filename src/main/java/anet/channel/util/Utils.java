package anet.channel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

/**
 * Keeps one TLS session ticket per domain, so that a later connection to the domain can resume
 * its TLS session. The tickets are kept in the app's private preferences.
 */
public class Utils {
    private static final String TICKET_STORE = "awcn_ssl_ticket";

    public static byte[] SecurityGuardGetSslTicket2(Context context, String domain) {
        if (context == null || domain == null) {
            return null;
        }
        String v = context.getSharedPreferences(TICKET_STORE, Context.MODE_PRIVATE).getString(domain, null);
        return v == null ? null : Base64.decode(v, Base64.NO_WRAP);
    }

    /**
     * Returns 0 when stored, -1 otherwise.
     */
    public static int SecurityGuardPutSslTicket2(Context context, String domain, byte[] ticket) {
        if (context == null || domain == null || ticket == null) {
            return -1;
        }
        SharedPreferences sp = context.getSharedPreferences(TICKET_STORE, Context.MODE_PRIVATE);
        return sp.edit().putString(domain, Base64.encodeToString(ticket, Base64.NO_WRAP)).commit() ? 0 : -1;
    }
}
