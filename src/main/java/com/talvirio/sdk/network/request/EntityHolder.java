/*
 * Mutable holder for one entity of a KSBaseEntity subtype, null until setEntity is called.
 */
package com.talvirio.sdk.network.request;

import com.talvirio.sdk.entity.KSBaseEntity;

public class EntityHolder<T extends KSBaseEntity> {

    private T entity;

    public T getEntity() {
        return entity;
    }


    public void setEntity(T entity) {
        this.entity = entity;
    }

}
