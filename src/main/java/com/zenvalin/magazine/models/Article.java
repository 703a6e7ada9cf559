/*
 * Stores one article as a greenDAO entity. The scalar fields are set through the constructors or
 * setters, while the category list is not a column and is filled on demand. getCategories needs
 * the DaoSession that __setDaoSession attaches, queries CategoryDao with this row's articleId, and
 * keeps the first list it gets. Nothing in this class clears that list, so later category changes
 * are not seen through the same object.
 */
package com.zenvalin.magazine.models;

import org.greenrobot.greendao.DaoException;
import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.JoinProperty;
import org.greenrobot.greendao.annotation.ToMany;

import java.util.List;

/**
 * A feed article. id is the local key; articleId is the feed's id, which assets and categories
 * carry to link to it.
 */
@Entity
public class Article {

    @Id(autoincrement = true)
    private Long id;
    /**
     * A primitive, so an unset value reads 0. The category join matches on this value, not on id.
     */
    private long articleId;
    private String articleCover;
    private long articleDate;
    private long articleUpdated;
    private String articleInfo;
    private String articleThumb;
    private String articleTitle;
    private String articleUrl;
    private String articleUnlockType;
    private String articleHtml;

    /**
     * Joins Category.articleId to this articleId. Rows saved under another local id but with the
     * same articleId are loaded too.
     */
    @ToMany(joinProperties = {
            @JoinProperty(name = "articleId", referencedName = "articleId")
    })
    private List<Category> categories;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Leaves every field at its default; categories and daoSession stay null.
     */
    public Article() {
    }

    /**
     * Takes neither categories nor daoSession, so getCategories on an object built here throws
     * DaoException until a session is attached.
     */
    public Article(Long id, long articleId, String articleCover, long articleDate, long articleUpdated, String articleInfo,
            String articleThumb, String articleTitle, String articleUrl, String articleUnlockType, String articleHtml) {
        this.id = id;
        this.articleId = articleId;
        this.articleCover = articleCover;
        this.articleDate = articleDate;
        this.articleUpdated = articleUpdated;
        this.articleInfo = articleInfo;
        this.articleThumb = articleThumb;
        this.articleTitle = articleTitle;
        this.articleUrl = articleUrl;
        this.articleUnlockType = articleUnlockType;
        this.articleHtml = articleHtml;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public String getArticleCover() {
        return articleCover;
    }

    public void setArticleCover(String articleCover) {
        this.articleCover = articleCover;
    }

    public long getArticleDate() {
        return articleDate;
    }

    public void setArticleDate(long articleDate) {
        this.articleDate = articleDate;
    }

    public long getArticleUpdated() {
        return articleUpdated;
    }

    public void setArticleUpdated(long articleUpdated) {
        this.articleUpdated = articleUpdated;
    }

    public String getArticleInfo() {
        return articleInfo;
    }

    public void setArticleInfo(String articleInfo) {
        this.articleInfo = articleInfo;
    }

    public String getArticleThumb() {
        return articleThumb;
    }

    public void setArticleThumb(String articleThumb) {
        this.articleThumb = articleThumb;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getArticleUnlockType() {
        return articleUnlockType;
    }

    public void setArticleUnlockType(String articleUnlockType) {
        this.articleUnlockType = articleUnlockType;
    }

    public String getArticleHtml() {
        return articleHtml;
    }

    public void setArticleHtml(String articleHtml) {
        this.articleHtml = articleHtml;
    }

    /**
     * To-many relationship, resolved on first access. The categories stored with this article's
     * articleId.
     */
    public List<Category> getCategories() {
        // Null is the only "not loaded" mark. An empty result list is stored like any other and is
        // not queried again.
        if (categories == null) {
            // Read into a local once, so a session set by another thread cannot change between the
            // null check and the query.
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CategoryDao targetDao = daoSession.getCategoryDao();
            // Runs outside the lock, so two threads may both query; only one result is kept.
            List<Category> categoriesNew = targetDao._queryArticle_Categories(articleId);
            synchronized (this) {
                // Second check under the lock: the first list stored wins, and every caller gets
                // that same list.
                if (categories == null) {
                    categories = categoriesNew;
                }
            }
        }
        return categories;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // The field is transient, so the session is held only for this object's life in memory and
        // is not part of the stored row.
        this.daoSession = daoSession;
    }
}
