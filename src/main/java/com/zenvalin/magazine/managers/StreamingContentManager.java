package com.zenvalin.magazine.managers;

import android.util.Log;

import com.zenvalin.magazine.models.Asset;
import com.zenvalin.magazine.models.AssetDao;
import com.zenvalin.magazine.utils.events.DownloadAssetCompleteEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Base of the content managers: keeps the assets folder under the app's files dir and downloads
 * assets into it through NetworkManager. An asset id is downloaded once at a time.
 */
public abstract class StreamingContentManager {

    private static final String TAG = "StreamingContent";

    private static final String ASSETS_DIRECTORY = "assets";

    protected File assetsFile;

    // Asset ids whose download has started and not yet ended.
    private final Set<String> downloadingAssetIds = new HashSet<>();

    protected StreamingContentManager() {
        assetsFile = new File(ApplicationManager.getInstance().getFilesDir(), ASSETS_DIRECTORY);
        createDirectoryAssets();
    }

    public void createDirectoryAssets() {
        if (!assetsFile.exists()) {
            assetsFile.mkdirs();
        }
    }

    /**
     * Starts the download of each asset whose id is not already being downloaded. On success the
     * asset is marked downloaded, saved and announced with DownloadAssetCompleteEvent; on failure
     * it stays pending.
     */
    public void downloadAssets(List<Asset> assetList) {

        for (final Asset asset : assetList) {

            if (!downloadingAssetIds.add(asset.getAssetId())) {
                continue;
            }

            String fileName = (asset.getAssetType() != null && asset.getAssetType().length() > 0) ? asset.getAssetId() + "." + asset.getAssetType() : asset.getAssetId();

            NetworkManager.getInstance().downloadFileWithUrl(asset.getAssetUrl(), fileName, ASSETS_DIRECTORY, new NetworkManager.DownloadManagerCallback() {
                @Override
                public void onDownloadProgress(int progress, long fileSizeDownloaded, long fileSize) {
                }

                @Override
                public void onDownloadComplete(String filename) {
                    downloadingAssetIds.remove(asset.getAssetId());

                    asset.setAssetStatusDownload(true);
                    AssetDao assetDao = ApplicationManager.getInstance().getDaoSession().getAssetDao();
                    assetDao.save(asset);

                    EventBus.getDefault().post(new DownloadAssetCompleteEvent(asset));
                    // The article's assets have all been downloaded: the app pages know it
                    if (assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(asset.getArticleId()), AssetDao.Properties.AssetStatusDownload.eq(false)).count() == 0) {
                        AppPageManager.getInstance().keepReaderState(AppPageManager.APP_PAGE_CACHE_ISSUE_DOWNLOADED);
                    }
                }

                @Override
                public void onDownloadError(Throwable throwable) {
                    downloadingAssetIds.remove(asset.getAssetId());
                    Log.e(TAG, "downloadAssets - error " + asset.getAssetId() + ": " + throwable);
                }
            });
        }
    }

    /**
     * Makes sure the given assets that are not downloaded yet are on their way: those already
     * being downloaded are left to finish.
     */
    public void checkAssetsQueue(List<Asset> assetList) {

        List<Asset> pendingList = new ArrayList<>();

        for (Asset asset : assetList) {
            if (!asset.getAssetStatusDownload()) {
                pendingList.add(asset);
            }
        }

        if (pendingList.size() > 0) {
            downloadAssets(pendingList);
        }
    }

    /**
     * The file:// base URL of the assets folder, ending with a slash.
     */
    public String getPath() {
        return "file://" + assetsFile.getAbsolutePath() + "/";
    }
}
