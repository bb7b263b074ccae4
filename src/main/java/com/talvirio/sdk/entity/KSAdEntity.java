package com.talvirio.sdk.entity;

/**
 * Payload type of a store-open result (ResponseWrapper&lt;KSAdEntity&gt;). The open result carries
 * only its code, so no ad fields are read or written through it.
 */
public class KSAdEntity {
}
