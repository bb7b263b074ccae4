/*
 * There are no setters or constructor, so the fields are set only by reflection, as JSON parsing
 * does, and a missing d stays null.
 */
package com.ralrilor.app.paylibrary.network.response;

/**
 * Reply of the order calls: c is the result code (0 success), d the data, m the message.
 */
public class CommonResponse<T> {
    private int c;
    private T d;
    private String m;

    public int getC() {
        return c;
    }

    public T getD() {
        return d;
    }

    public String getM() {
        return m;
    }
}
