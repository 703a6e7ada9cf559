/*
 * Stores one downloadable file as a greenDAO entity with plain getters and setters.
 * StreamingContentManager reads its id, type and URL to name and fetch the file, then sets the
 * download flag and saves the row.
 */
package com.zenvalin.magazine.models;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;

/**
 * A file an article's html refers to. assetId is the feed's id (also the file name, with the
 * type as extension); articleId links it to its article.
 */
@Entity
public class Asset {

    @Id(autoincrement = true)
    private Long id;
    private String assetId;
    /**
     * When null or empty, StreamingContentManager names the file with assetId alone, with no dot
     * and no extension.
     */
    private String assetType;
    private String assetUrl;
    /**
     * Boxed, so it may be null, unlike the primitive articleId of Article and Category.
     */
    private Long articleId;
    /**
     * False until a download completes. checkAssetsQueue queues only assets with false, and an
     * article counts as fully downloaded when none of its assets is false.
     */
    private boolean assetStatusDownload;

    public Asset() {
    }

    public Asset(Long id, String assetId, String assetType, String assetUrl, Long articleId, boolean assetStatusDownload) {
        this.id = id;
        this.assetId = assetId;
        this.assetType = assetType;
        this.assetUrl = assetUrl;
        this.articleId = articleId;
        this.assetStatusDownload = assetStatusDownload;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAssetId() {
        return assetId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public String getAssetType() {
        return assetType;
    }

    public void setAssetType(String assetType) {
        this.assetType = assetType;
    }

    public String getAssetUrl() {
        return assetUrl;
    }

    public void setAssetUrl(String assetUrl) {
        this.assetUrl = assetUrl;
    }

    public Long getArticleId() {
        return articleId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public boolean getAssetStatusDownload() {
        return assetStatusDownload;
    }

    public void setAssetStatusDownload(boolean assetStatusDownload) {
        this.assetStatusDownload = assetStatusDownload;
    }
}
