package com.zenvalin.magazine.utils.events;

import com.zenvalin.magazine.models.Asset;

/**
 * Posted on EventBus when an asset file has been downloaded and the asset saved as downloaded.
 */
public class DownloadAssetCompleteEvent {

    private final Asset asset;

    public DownloadAssetCompleteEvent(Asset asset) {
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }
}
