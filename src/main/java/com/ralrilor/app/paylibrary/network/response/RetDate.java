/*
 * Filled only by reflection, and list stays null when the reply carries none.
 */
package com.ralrilor.app.paylibrary.network.response;

import java.util.List;

/**
 * One page of records.
 */
public class RetDate<T> {
    private int total;
    private List<T> list;

    public int getTotal() {
        return total;
    }

    public List<T> getList() {
        return list;
    }
}
