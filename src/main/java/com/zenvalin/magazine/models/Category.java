/*
 * Stores one category row per article as a greenDAO entity with plain accessors. Identity is
 * overridden to use only the feed's categoryId, and the @Keep annotations keep greenDAO from
 * regenerating those two methods. As a result, categories gathered from several articles collapse
 * to one entry each in a hash-based set or map.
 */
package com.zenvalin.magazine.models;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Keep;

/**
 * A feed category as stored with one article: one row per article, linked by articleId.
 * categoryId is the feed's id.
 */
@Entity
public class Category {

    /**
     * Differs for every row, even for rows that compare equal.
     */
    @Id(autoincrement = true)
    private Long id;
    private long categoryId;
    private String categoryTitle;
    private String categoryColor;
    private int categoryPosition;
    private long categoryDate;
    private long categoryUpdated;
    /**
     * Holds an Article.articleId value, which Article.getCategories matches on.
     */
    private long articleId;

    public Category() {
    }

    public Category(Long id, long categoryId, String categoryTitle, String categoryColor, int categoryPosition,
            long categoryDate, long categoryUpdated, long articleId) {
        this.id = id;
        this.categoryId = categoryId;
        this.categoryTitle = categoryTitle;
        this.categoryColor = categoryColor;
        this.categoryPosition = categoryPosition;
        this.categoryDate = categoryDate;
        this.categoryUpdated = categoryUpdated;
        this.articleId = articleId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getCategoryColor() {
        return categoryColor;
    }

    public void setCategoryColor(String categoryColor) {
        this.categoryColor = categoryColor;
    }

    public int getCategoryPosition() {
        return categoryPosition;
    }

    public void setCategoryPosition(int categoryPosition) {
        this.categoryPosition = categoryPosition;
    }

    public long getCategoryDate() {
        return categoryDate;
    }

    public void setCategoryDate(long categoryDate) {
        this.categoryDate = categoryDate;
    }

    public long getCategoryUpdated() {
        return categoryUpdated;
    }

    public void setCategoryUpdated(long categoryUpdated) {
        this.categoryUpdated = categoryUpdated;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    /**
     * Rows of the same feed category are equal, whichever article they belong to.
     */
    @Keep
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A null argument or any non-Category object returns false.
        if (!(o instanceof Category)) return false;
        // Title, color, position, dates, id and articleId are ignored: rows (id 1, categoryId 7,
        // articleId 10) and (id 2, categoryId 7, articleId 11) are equal.
        return categoryId == ((Category) o).categoryId;
    }

    @Keep
    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by xoring its high and low halves, so rows that compare
        // equal hash the same. For example, categoryId 7 gives 7, and 2^32 gives 1.
        return (int) (categoryId ^ (categoryId >>> 32));
    }
}
