/*
 * Returns the given list when it has elements; otherwise, including for null, returns a new empty
 * list.
 */
package com.talvirio.sdk.manager.util;

import java.util.ArrayList;

public class ListUtils<T> {
    public ArrayList<T> emptyIfNull(ArrayList<T> list){
        if(list != null && list.size() != 0){
            return list;
        }
        return new ArrayList<T>();
    }
}
