/*
 * Turns an SDK result code into a localized message: a static SparseArray, filled once when the
 * class loads, maps each known code to a string resource id, and getMsg resolves that id through
 * the given Context.
 */
package com.talvirio.sdk.export;

import android.content.Context;
import android.util.SparseArray;

import com.talvirio.sdk.R;

/**
 * Maps SDK result codes to localized message strings.
 */
public class AiadMessage {
    private static SparseArray<Integer> messageMap = new SparseArray<>();

    static {
        // SparseArray keeps its keys sorted, so the order of these puts has no effect on lookup.
        messageMap.put(0, R.string.msg_server_ok);
        messageMap.put(1, R.string.msg_code_1);
        messageMap.put(-1, R.string.msg_server_error);

        messageMap.put(1001, R.string.msg_code_1001);
        messageMap.put(1003, R.string.msg_code_1003);
        messageMap.put(1005, R.string.msg_code_1005);
        messageMap.put(1004, R.string.msg_code_1004);

        messageMap.put(2004, R.string.msg_code_2004);
        messageMap.put(2003, R.string.msg_code_2003);
        messageMap.put(2031, R.string.msg_code_2031);
        messageMap.put(2032, R.string.msg_code_2032);
        messageMap.put(2011, R.string.msg_code_2011);
        messageMap.put(2012, R.string.msg_code_2012);
        messageMap.put(2021, R.string.msg_code_2021);
        messageMap.put(2022, R.string.msg_code_2022);

        messageMap.put(2041, R.string.msg_code_2041);
        messageMap.put(2001, R.string.msg_code_2001);
        messageMap.put(2002, R.string.msg_code_2002);

        messageMap.put(3001, R.string.msg_code_3001);
        messageMap.put(3002, R.string.msg_code_3002);

        messageMap.put(2051, R.string.msg_code_2051);

        messageMap.put(1010, R.string.msg_code_1010);

        messageMap.put(2005, R.string.msg_code_2005);
        messageMap.put(2006, R.string.msg_code_2006);
        messageMap.put(2007, R.string.msg_code_2007);
        messageMap.put(2008, R.string.msg_code_2008);
        messageMap.put(2009, R.string.msg_code_2009);
    }

    /**
     * These hold resource ids, not codes, so they go straight to getString.
     */
    public static final int SERVER_OK = R.string.msg_server_ok;
    public static final int SERVER_ERROR = R.string.msg_server_error;


    public static String getMsg(Context context, int code) {
        // indexOfKey is checked first so an unlisted code falls back to SERVER_ERROR: 1003 gives
        // msg_code_1003, while 9999 gives the server error string.
        if (messageMap.indexOfKey(code) >= 0) {
            return "" + context.getString(messageMap.get(code));
        } else {
            return "" + context.getString(SERVER_ERROR);
        }
    }
}
