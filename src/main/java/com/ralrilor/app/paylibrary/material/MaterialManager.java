/*
 * Walks the flattened config placements, sends each missing material's URL through Downloader and
 * records the file path in the MaterialBean so later lookups can use it. Files are named from the
 * URL alone, so a file already on disk counts as cached and is not fetched again. Downloads run
 * strictly in sequence: each success callback starts the next one, and the last success is
 * reported to all listeners. A failure is reported once and ends the run, and the materials after
 * it stay missing until downloadMaterials is called again. The config must have been received
 * first, or there is nothing to walk.
 */
package com.ralrilor.app.paylibrary.material;

import com.ralrilor.app.paylibrary.PaySdk;
import com.ralrilor.app.paylibrary.SDKError;
import com.ralrilor.app.paylibrary.config.ConfigManager;
import com.ralrilor.app.paylibrary.listener.OnMaterialDownloadListener;
import com.ralrilor.app.paylibrary.network.download.DownloadListener;
import com.ralrilor.app.paylibrary.network.download.Downloader;
import com.ralrilor.app.paylibrary.network.response.entity.MaterialBean;
import com.ralrilor.app.paylibrary.network.response.entity.PlacementEntity;
import com.ralrilor.app.paylibrary.utils.SDKLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads the materials of all placements in the config one after the other into
 * files/pay_material, and finds them there again. onProgress gets (material index, percent of
 * that material, 100).
 */
public class MaterialManager {
    private static final String TAG = "[MaterialManager]";
    private static MaterialManager instance;
    /**
     * Copy-on-write, so listeners can be added while a callback loop is iterating over them.
     */
    private final List<OnMaterialDownloadListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized MaterialManager getInstance() {
        if (instance == null) {
            instance = new MaterialManager();
        }
        return instance;
    }

    public void addDownloadListener(OnMaterialDownloadListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /** Downloads every material of the config that is not cached yet. */
    public void downloadMaterials() {
        // Materials without a URL are skipped because fileOf needs one. When everything is already
        // cached, no listener hears anything, not even success. Example: three materials of 100,
        // 200 and 300 bytes, with the second already on disk, give onDownloadStart(2, 400) and
        // then downloads at indexes 0 and 1.
        List<MaterialBean> missing = new ArrayList<>();
        int totalSize = 0;
        for (PlacementEntity entity : ConfigManager.getInstance().getAllPlacements()) {
            if (entity.getMaterials() == null) {
                continue;
            }
            for (MaterialBean material : entity.getMaterials()) {
                if (material.getUrl() == null || material.getUrl().isEmpty()) {
                    continue;
                }
                File file = fileOf(material);
                if (file.exists()) {
                    material.setLocalPath(file.getAbsolutePath());
                } else {
                    missing.add(material);
                    totalSize += (int) material.getSize();
                }
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        for (OnMaterialDownloadListener listener : listeners) {
            listener.onDownloadStart(missing.size(), totalSize);
        }
        // Only the first download starts here, and the rest chain from onDownloadSuccess.
        download(missing, 0);
    }

    /**
     * index is the position in the missing list, not in the config, and it is the value onProgress
     * reports. Callers pass a non-empty list and a valid index.
     */
    private void download(List<MaterialBean> materials, int index) {
        MaterialBean material = materials.get(index);
        Downloader.download(material.getUrl(), fileOf(material).getAbsolutePath(), new DownloadListener() {
            @Override
            public void onDownloadStart() {
                SDKLog.log(TAG, "download start:" + material.getUrl());
            }

            @Override
            public void onProgress(int progress) {
                for (OnMaterialDownloadListener listener : listeners) {
                    listener.onProgress(index, progress, 100);
                }
            }

            @Override
            public void onDownloadSuccess(String path) {
                // Set before the next step, so this bean stays usable even if a later download
                // fails.
                material.setLocalPath(path);
                if (index + 1 < materials.size()) {
                    download(materials, index + 1);
                } else {
                    for (OnMaterialDownloadListener listener : listeners) {
                        listener.onDownloadSuccess();
                    }
                }
            }

            @Override
            public void onDownloadFailed(int code, String msg) {
                SDKLog.log(TAG, "download failed:" + material.getUrl() + " " + code + msg);
                // a partly written file is no cached material
                fileOf(material).delete();
                for (OnMaterialDownloadListener listener : listeners) {
                    listener.onDownloadFailed(SDKError.MATERIAL_DOWNLOAD_FAILED);
                }
            }
        });
    }

    /** The placement's downloaded material of that type, or null. */
    public MaterialBean getCachedMaterial(String placementId, int materialType) {
        // Checks only the placement's own materials, not those of its group members. The first
        // material of the type whose file exists wins, and its localPath is refreshed on the way.
        PlacementEntity entity = ConfigManager.getInstance().getPlacementInfo(placementId);
        if (entity == null || entity.getMaterials() == null) {
            return null;
        }
        for (MaterialBean material : entity.getMaterials()) {
            if (material.getMaterialType() == materialType && material.getUrl() != null) {
                File file = fileOf(material);
                if (file.exists()) {
                    material.setLocalPath(file.getAbsolutePath());
                    return material;
                }
            }
        }
        return null;
    }

    /**
     * The name is the URL's last path segment with every character other than letters, digits,
     * dot, underscore and hyphen replaced by an underscore. It is prefixed by the hex hash of the
     * whole URL, so equal names from different URLs differ by that hash. Example: a URL ending in
     * /img/bg 1.png?v=2 gives <hex>_bg_1.png_v_2, and a URL ending in a slash gives only <hex>_.
     * The URL must not be null.
     */
    private File fileOf(MaterialBean material) {
        String url = material.getUrl();
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(new File(PaySdk.getContext().getFilesDir(), "pay_material"),
                Integer.toHexString(url.hashCode()) + "_" + name);
    }
}
