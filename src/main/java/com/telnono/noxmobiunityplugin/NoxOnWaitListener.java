package com.telnono.noxmobiunityplugin;

import com.talvirio.sdk.export.listener.OnWaitListener;

/**
 * Implemented by the game: called back when the waited placement's ad is cached.
 */
public interface NoxOnWaitListener extends OnWaitListener {
}
