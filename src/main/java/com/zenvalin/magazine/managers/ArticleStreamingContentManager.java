package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.models.Article;
import com.zenvalin.magazine.models.ArticleDao;
import com.zenvalin.magazine.models.Asset;
import com.zenvalin.magazine.models.AssetDao;
import com.zenvalin.magazine.models.Category;
import com.zenvalin.magazine.models.CategoryDao;
import com.zenvalin.magazine.models.DaoSession;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleStreamingContentManager extends StreamingContentManager {

    /**
     * Status for content the user may open; free articles and any unlock type other than optin or
     * subscribe also get it.
     */
    public static final String ARTICLE_STATUS_REMOTE = "remote";
    /**
     * Status for optin or subscribe content whose condition in PurchaseManager is not yet met.
     */
    public static final String ARTICLE_STATUS_UNLOCKABLE = "unlockable";

    private static final String TAG = "ArticleStreamingContent";

    /**
     * Marks an asset reference in article HTML; replaceAssetsInHtmlArticle swaps this prefix plus
     * the asset id for the local file name.
     */
    private static final String ASSET_TAG = "asset://";

    /**
     * Built when the class loads, so ApplicationManager must already hold a DaoSession the first
     * time getInstance is reached.
     */
    private static final ArticleStreamingContentManager ourInstance = new ArticleStreamingContentManager();

    private ArticleDao articleDao;
    private AssetDao assetDao;
    private CategoryDao categoryDao;

    public static ArticleStreamingContentManager getInstance() {
        return ourInstance;
    }

    private ArticleStreamingContentManager() {
        /* DAO */
        DaoSession daoSession = ApplicationManager.getInstance().getDaoSession();

        articleDao = daoSession.getArticleDao();
        assetDao = daoSession.getAssetDao();
        categoryDao = daoSession.getCategoryDao();
    }

    /**
     * Returns a new array holding each element of json that reads as an object, with a status
     * field put on it from unlock_type. A missing unlock_type counts as free, which maps to
     * remote. The objects are the same instances held by json, so json itself also gains the
     * field. Elements that fail to read are logged and left out, and a null json yields an empty
     * array.
     */
    public JSONArray validateArticlesData(JSONArray json) {

        JSONArray jsonArray = new JSONArray();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject jsonObject = json.getJSONObject(i);

                    String status = getStatusFromUnlockType(jsonObject.has("unlock_type") ? jsonObject.getString("unlock_type") : "free");

                    jsonObject.put("status", status);

                    jsonArray.put(jsonObject);

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Merges json into the database without removing stored articles that json omits. For example,
     * if the stored updated_at is 100 and the incoming one is 120, the article, its asset files
     * and its categories are deleted and rebuilt with download flags reset. If both are 120, only
     * the unlock type is refreshed. An element that fails to parse is logged and skipped, and the
     * rest still run.
     */
    public void processArticlesData(JSONArray json) {

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonObject = json.getJSONObject(i);

                Article article = articleDao.queryBuilder().where(ArticleDao.Properties.ArticleId.eq(jsonObject.getLong("id"))).unique();

                if (article == null) {
                    addArticleFromData(jsonObject);
                } else {
                    // Any difference in updated_at, older or newer, triggers a full rebuild rather
                    // than an in-place update.
                    if (article.getArticleUpdated() != jsonObject.getLong("updated_at")) {
                        deleteArticle(article);
                        addArticleFromData(jsonObject);
                    } else {
                        article.setArticleUnlockType(jsonObject.has("unlock_type") ? jsonObject.getString("unlock_type") : "free");
                        articleDao.save(article);
                    }
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        // start download for assets
        startDownloadingArticleAssets();
    }

    /**
     * Builds one article with its assets and categories from an object that must have id, cover,
     * date, updated_at, info, thumb, title, url, assets, categories and html. A missing key throws
     * JSONException, which is logged. Steps after the throw are skipped, so rows saved before that
     * point remain.
     */
    private void addArticleFromData(JSONObject jsonObject) {

        try {
            Article article = new Article();
            article.setArticleId(jsonObject.getLong("id"));
            article.setArticleCover(jsonObject.getString("cover"));
            article.setArticleDate(jsonObject.getLong("date"));
            article.setArticleUpdated(jsonObject.getLong("updated_at"));
            article.setArticleInfo(jsonObject.getString("info"));
            article.setArticleThumb(jsonObject.getString("thumb"));
            article.setArticleTitle(jsonObject.getString("title"));
            article.setArticleUrl(jsonObject.getString("url"));
            article.setArticleUnlockType(jsonObject.has("unlock_type") ? jsonObject.getString("unlock_type") : "free");

            JSONObject jsonAssets = jsonObject.getJSONObject("assets");

            if (jsonAssets != null) {
                Iterator<String> keys = jsonAssets.keys();
                while (keys.hasNext()) {
                    // The key of the assets object becomes the asset id, and the same id can
                    // appear under several articles; groupingAssets relies on this to download
                    // each id once.
                    String key = keys.next();

                    JSONObject assetDatum = jsonAssets.getJSONObject(key);

                    Asset asset = new Asset();
                    asset.setAssetId(key);
                    asset.setAssetType(assetDatum.getString("extension"));
                    asset.setAssetUrl(assetDatum.getString("url"));
                    asset.setArticleId(article.getArticleId());
                    // False marks the asset as pending, which is what
                    // startDownloadingArticleAssets queries first.
                    asset.setAssetStatusDownload(false);

                    assetDao.save(asset);
                }
            }

            JSONArray jsonCategories = jsonObject.getJSONArray("categories");

            if (jsonCategories != null) {
                for (int j = 0; j < jsonCategories.length(); j++) {

                    JSONObject jsonCategory = jsonCategories.getJSONObject(j);

                    Category category = new Category();
                    category.setCategoryId(jsonCategory.getLong("id"));
                    category.setCategoryTitle(jsonCategory.getString("title"));
                    category.setCategoryColor(jsonCategory.getString("color"));
                    category.setCategoryPosition(jsonCategory.getInt("position"));
                    category.setCategoryDate(jsonCategory.getLong("created_at"));
                    category.setCategoryUpdated(jsonCategory.getLong("updated_at"));
                    category.setArticleId(article.getArticleId());

                    categoryDao.save(category);
                }
            }

            // First save is without HTML. The rewrite below looks up assets by article id, which
            // works because those rows were saved above; the second save stores the rewritten
            // HTML.
            articleDao.save(article);

            String replacedHtml = replaceAssetsInHtmlArticle(article, jsonObject.getString("html"));
            article.setArticleHtml(replacedHtml);

            articleDao.save(article);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    private String replaceAssetsInHtmlArticle(Article article, String html) {

        String htmlStr;

        if (html != null) {

            htmlStr = html;

            List<Asset> assetList = getAssetsByArticle(article);

            for (Asset asset : assetList) {

                // File name rule: id plus "." plus type, or the bare id when the type is empty.
                // deleteAssetsByArticle, startDownloadingArticleAssets and
                // StreamingContentManager.downloadAssets must build the same name, or files are
                // not found.
                String fileName = (asset.getAssetType() != null && asset.getAssetType().length() > 0) ? asset.getAssetId() + "." + asset.getAssetType() : asset.getAssetId();

                htmlStr = htmlStr.replace(ASSET_TAG + asset.getAssetId(), fileName);
            }
        } else {
            htmlStr = "";
        }

        return htmlStr;
    }

    /**
     * Full sync: stored articles that are not in json are deleted after the loop. articleList is
     * read before any changes, and every article in json is removed from it. Like
     * processArticlesData, a changed article is rebuilt and an unchanged one takes the new unlock
     * type.
     */
    public void replaceArticlesData(JSONArray json) {

        // Snapshot of every stored article taken before the loop, so articles added from json are
        // never in it and cannot be deleted by the sweep below.
        List<Article> articleList = getArticles();

        for (int i = 0; i < json.length(); i++) {
            try {
                JSONObject jsonObject = json.getJSONObject(i);

                Article article = articleDao.queryBuilder().where(ArticleDao.Properties.ArticleId.eq(jsonObject.getLong("id"))).unique();

                if (article == null) {
                    addArticleFromData(jsonObject);
                } else {
                    if (article.getArticleUpdated() != jsonObject.getLong("updated_at")) {
                        deleteArticle(article);
                        addArticleFromData(jsonObject);
                    } else {
                        article.setArticleUnlockType(jsonObject.has("unlock_type") ? jsonObject.getString("unlock_type") : "free");
                        articleDao.save(article);
                    }
                    // Only stored articles reach here; removing them leaves articleList holding
                    // exactly the stored ones that json does not mention.
                    articleList.remove(article);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        if (articleList.size() > 0) {
            for (Article article : articleList) {
                deleteArticle(article);
            }
        }

        // start download for assets
        startDownloadingArticleAssets();
    }

    /**
     * Wipes everything: files go first, then an empty assets directory is recreated so later
     * downloads have a target, then all three tables are cleared.
     */
    public void deleteArticles() {
        // delete files
        deleteAssets();
        // create assets folder
        createDirectoryAssets();
        // clear tables
        assetDao.deleteAll();
        categoryDao.deleteAll();
        articleDao.deleteAll();
    }

    /**
     * Removes the asset files and asset rows, then the category rows, then the article row, all
     * matched by the article id.
     */
    public void deleteArticle(Article article) {

        // delete assets
        deleteAssetsByArticle(article);

        // delete article categories
        categoryDao.queryBuilder().where(CategoryDao.Properties.ArticleId.eq(article.getArticleId())).buildDelete().executeDeleteWithoutDetachingEntities();

        // delete article
        articleDao.delete(article);
    }

    /**
     * Deletes the files directly inside the assets directory, then the directory itself. The
     * result is that of the directory delete, so it is false if the directory is missing or if a
     * subdirectory kept it from being emptied.
     */
    public boolean deleteAssets() {

        if (assetsFile != null && assetsFile.exists()) {

            if (assetsFile.isDirectory()) {
                for (File file : assetsFile.listFiles()) {
                    file.delete();
                }
            }
            return assetsFile.delete();
        } else {
            return false;
        }
    }

    /**
     * Deletes the file for each asset row of the article, using the same naming rule as downloads,
     * then removes those rows with one bulk delete.
     */
    public void deleteAssetsByArticle(Article article) {

        // delete files
        List<Asset> assetList = assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).list();

        for (Asset asset : assetList) {
            String fileName = (asset.getAssetType() != null && asset.getAssetType().length() > 0) ? asset.getAssetId() + "." + asset.getAssetType() : asset.getAssetId();

            File file = new File(assetsFile, fileName);
            if (file.exists()) {
                file.delete();
            }
        }

        assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * All articles, newest date first; getArticlesData and the sweep in replaceArticlesData use
     * this order.
     */
    public List<Article> getArticles() {
        return articleDao.queryBuilder().orderDesc(ArticleDao.Properties.ArticleDate).list();
    }

    public List<Asset> getAssetsByArticle(Article article) {
        return assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).list();
    }

    public Article getArticleById(Long id) {
        return articleDao.queryBuilder().where(ArticleDao.Properties.ArticleId.eq(id)).unique();
    }

    /**
     * Walks all articles oldest first in two passes. The first pass collects articles that share
     * at least one category with the given article. The second pass fills the remaining slots with
     * any other articles in date order. For example, with maxNumber 3 and one article sharing a
     * category, that article comes first, followed by the two oldest others. maxNumber 0 returns
     * an empty list. A null article skips the first pass. The given article is skipped only when
     * it is the same instance the query returns.
     */
    public List<Article> getRelatedArticles(Article article, int maxNumber) {

        List<Article> relatedArticles = new ArrayList<>();
        List<Article> articles = articleDao.queryBuilder().orderAsc(ArticleDao.Properties.ArticleDate).list();

        if (article != null && articles != null) {

            for (Article a : articles) {
                if (a == article) {
                    continue;
                }

                for (Category o : article.getCategories()) {
                    if (a.getCategories().contains(o)) {
                        if (relatedArticles.size() >= maxNumber) {
                            // Ends only the category loop; the check after it then ends the
                            // article loop.
                            break;
                        }

                        if (!relatedArticles.contains(a)) {
                            relatedArticles.add(a);
                        }
                    }
                }

                if (relatedArticles.size() >= maxNumber) {
                    break;
                }
            }
        }

        if (relatedArticles.size() < maxNumber && articles != null) {
            for (Article a : articles) {

                if (a == article) {
                    continue;
                }

                if (relatedArticles.size() >= maxNumber) {
                    break;
                }

                if (!relatedArticles.contains(a)) {
                    relatedArticles.add(a);
                }
            }
        }

        return relatedArticles;
    }

    /**
     * Serialises every stored article, newest first, through convertArticleObject.
     */
    public JSONArray getArticlesData() {

        JSONArray jsonArray = new JSONArray();

        for (Article article : getArticles()) {
            JSONObject jsonObject = convertArticleObject(article);
            jsonArray.put(jsonObject);
        }

        return jsonArray;
    }

    /**
     * Serialises one article, adding a status computed now. A null article gives an empty object,
     * and a JSON error is logged and returns what was built so far. Assets come out as an array of
     * single-key objects, id mapped to url and type, which is a different shape from the assets
     * object addArticleFromData reads, where the type sits under extension.
     */
    private JSONObject convertArticleObject(Article article) {

        JSONObject jsonObject = new JSONObject();

        try {
            if (article != null) {
                jsonObject.put("id", article.getArticleId());
                jsonObject.put("cover", article.getArticleCover());
                jsonObject.put("date", article.getArticleDate());
                jsonObject.put("updated_at", article.getArticleUpdated());
                jsonObject.put("info", article.getArticleInfo());
                jsonObject.put("thumb", article.getArticleThumb());
                jsonObject.put("title", article.getArticleTitle());
                jsonObject.put("html", article.getArticleHtml());
                jsonObject.put("url", article.getArticleUrl());
                jsonObject.put("unlock_type", article.getArticleUnlockType());
                jsonObject.put("status", getStatus(article));
                /* Build assets list */
                JSONArray jsonAssets = new JSONArray();
                List<Asset> assetList = assetDao.queryBuilder().where(AssetDao.Properties.ArticleId.eq(article.getArticleId())).list();
                if (assetList != null){
                    for (Asset asset : assetList) {
                        JSONObject jsonAsset = new JSONObject();
                        JSONObject jsonAssetData = new JSONObject();
                        jsonAssetData.put("url", asset.getAssetUrl());
                        jsonAssetData.put("type", asset.getAssetType());

                        jsonAsset.put(asset.getAssetId(), jsonAssetData);

                        jsonAssets.put(jsonAsset);
                    }
                }

                jsonObject.put("assets", jsonAssets);

                /* Build categories list */
                JSONArray jsonCategories = new JSONArray();
                List<Category> categories = categoryDao.queryBuilder().where(CategoryDao.Properties.ArticleId.eq(article.getArticleId())).list();
                if (categories != null){
                    for (Category category : categories) {
                        JSONObject jsonCategory = new JSONObject();
                        jsonCategory.put("id", category.getCategoryId());
                        jsonCategory.put("title", category.getCategoryTitle());
                        jsonCategory.put("color", category.getCategoryColor());
                        jsonCategory.put("created_at", category.getCategoryDate());
                        jsonCategory.put("position", category.getCategoryPosition());
                        jsonCategory.put("updated_at", category.getCategoryUpdated());

                        jsonCategories.put(jsonCategory);
                    }
                }

                jsonObject.put("categories", jsonCategories);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Same rule as getStatusFromUnlockType, applied to the stored unlock type. optin is remote
     * once registered or validated, subscribe is remote once subscribed, and anything else is
     * remote.
     */
    private String getStatus(Article article) {

        if (article.getArticleUnlockType().equals("optin")) {

            // check if opt in was registered
            Boolean isOptinRegistered = PurchaseManager.getInstance().getIsOptinRegistered();
            // check if opt in was validated
            Boolean isOptinValidated = PurchaseManager.getInstance().getIsOptinValidated();

            if (isOptinRegistered || isOptinValidated) {
                return ARTICLE_STATUS_REMOTE;
            } else {
                return ARTICLE_STATUS_UNLOCKABLE;
            }

        } else if (article.getArticleUnlockType().equals("subscribe")) {

            // check if user is subscribed
            if (PurchaseManager.getInstance().getIsSubscribed()) {
                return ARTICLE_STATUS_REMOTE;
            } else {
                return ARTICLE_STATUS_UNLOCKABLE;
            }
        }

        return ARTICLE_STATUS_REMOTE;
    }

    /**
     * Maps a raw unlock type to a status using the current PurchaseManager flags. For example,
     * subscribe without a subscription gives unlockable, and free gives remote.
     */
    public String getStatusFromUnlockType(String type) {

        if (type.equals("optin")) {

            // check if opt in was registered
            Boolean isOptinRegistered = PurchaseManager.getInstance().getIsOptinRegistered();
            // check if opt in was validated
            Boolean isOptinValidated = PurchaseManager.getInstance().getIsOptinValidated();

            if (isOptinRegistered || isOptinValidated) {
                return ARTICLE_STATUS_REMOTE;
            } else {
                return ARTICLE_STATUS_UNLOCKABLE;
            }
        } else if (type.equals("subscribe")) {
            // check if user is subscribed
            if (PurchaseManager.getInstance().getIsSubscribed()) {
                return ARTICLE_STATUS_REMOTE;
            } else {
                return ARTICLE_STATUS_UNLOCKABLE;
            }
        }

        return ARTICLE_STATUS_REMOTE;
    }

    /**
     * True when every asset row of the article has its download flag set. An article without
     * assets counts as downloaded, and the loop stops at the first pending asset.
     */
    public Boolean isAllAssetsDownloaded(Article article) {

        List<Asset> assetList = getAssetsByArticle(article);
        Boolean isDownloadAssets = true;

        for (Asset asset : assetList) {
            if (!asset.getAssetStatusDownload()) {
                isDownloadAssets = false;
                break;
            }
        }

        return isDownloadAssets;
    }

    /**
     * First downloads the pending rows. When none are pending, it checks every row against the
     * assets directory and downloads those whose file is missing, which covers files deleted while
     * their flag stayed true. Both lists are first reduced to one asset per id.
     */
    public void startDownloadingArticleAssets() {

        // groupingAssets also marks duplicate ids as downloaded, so this query's rows change in
        // the database as a side effect.
        List<Asset> assetList = groupingAssets(assetDao.queryBuilder().where(AssetDao.Properties.AssetStatusDownload.eq(false)).list());

        if (assetList.size() > 0) {
            downloadAssets(assetList);
        } else {

            assetList = groupingAssets(assetDao.queryBuilder().list());

            List<Asset> assetSaveList = new ArrayList<>();

            for (Asset asset : assetList) {

                String fileName = (asset.getAssetType() != null && asset.getAssetType().length() > 0) ? asset.getAssetId() + "." + asset.getAssetType() : asset.getAssetId();

                File file = new File(assetsFile, fileName);
                if (!file.exists()) {
                    assetSaveList.add(asset);
                }
            }

            if (assetSaveList.size() > 0) {
                downloadAssets(assetSaveList);
            }
        }
    }

    /**
     * Keeps the first asset seen for each id, using a JSONObject as the map. Later rows with the
     * same id are marked downloaded and saved, so each file is fetched once. For example, rows A
     * and B with id x and C with id y return A and C, and B is saved as downloaded. The result
     * follows JSONObject key order, which is not the input order.
     */
    private List<Asset> groupingAssets(List<Asset> assetList) {
        List<Asset> collectionList = new ArrayList<>();
        JSONObject jsonAsset = new JSONObject();

        try {

            for (Asset asset : assetList) {

                if (!jsonAsset.has(asset.getAssetId())) {
                    jsonAsset.put(asset.getAssetId(), asset);
                } else {
                    asset.setAssetStatusDownload(true);
                    assetDao.save(asset);
                }
            }

            Iterator<String> iterator = jsonAsset.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                // The cast holds because put stored the Asset object itself, not a JSON form of
                // it.
                collectionList.add((Asset) jsonAsset.get(key));
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        return collectionList;
    }
}
