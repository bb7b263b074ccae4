/*
 * Collects string parameters by index and turns parameter 0 into an instance of the given class
 * through Gson.
 */
package com.talvirio.sdk.support.builder;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an entity from its JSON form: parameter 0 is the JSON text, read by Gson (a given Gson,
 * or a plain one for null).
 */
public class EntityBuilder<T> {

    private final Class<T> type;
    private final Gson gson;
    /**
     * Positional slots; any gaps that addParam leaves stay null.
     */
    private final List<String> params = new ArrayList<>();

    public EntityBuilder(Class<T> type, Gson gson) {
        this.type = type;
        this.gson = gson != null ? gson : new Gson();
    }

    public EntityBuilder<T> addParam(int index, String value) {
        // Pads with nulls up to the index, so addParam(2, "x") on an empty builder gives [null,
        // null, "x"]; a negative index makes set throw.
        while (params.size() <= index) {
            params.add(null);
        }
        params.set(index, value);
        return this;
    }

    /**
     * Throws when parameter 0 is missing or is not JSON of the type.
     */
    public T build() {
        if (params.isEmpty() || params.get(0) == null) {
            throw new IllegalStateException("EntityBuilder needs the entity's JSON as parameter 0");
        }
        return gson.fromJson(params.get(0), type);
    }
}
