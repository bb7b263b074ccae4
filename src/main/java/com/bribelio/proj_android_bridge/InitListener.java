package com.bribelio.proj_android_bridge;

import com.ralrilor.app.paylibrary.listener.OnInitListener;

/**
 * Init callbacks for Unity's C# side.
 */
public interface InitListener extends OnInitListener {
}
