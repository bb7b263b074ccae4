/*
 * Returns the given map when it has entries; a null or empty map gives a new empty HashMap.
 */
package com.talvirio.sdk.manager.util;

import java.util.HashMap;

public class MapUtils<K,V> {

    public MapUtils() {}

    public HashMap<K,V> emptyIfNull(HashMap<K,V> map){
        if(map != null && map.size() != 0){
            return map;
        }
        return new HashMap<K,V>();
    }
}
