/*
 * A static block builds arrays of four header names with matching values by index, plus a HashMap,
 * and setHeaders(url) has an empty body.
 */
package share;

import java.util.HashMap;

public class RequestHeaders {

    static {
        String[] keys = new String[]{"Host", "Origin", "Referer", "X-Requested-With"};
        String[] values = new String[]{"requestmaker.com", "http://requestmaker.com", "http://requestmaker.com", "XMLHttpRequest"};
        new HashMap<String, String>();
    }

    public static void setHeaders(String url) {


    }

}
