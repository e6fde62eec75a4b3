/*
 * Declares insert, update, select and delete for reviews keyed by transaction id. The two update
 * overloads differ: one takes email and comment, the other a boxed star rating and a file path.
 * The delete without arguments takes no id.
 */
package com.renvalor.diamondgc.dao;

import com.renvalor.diamondgc.entity.Review;

import java.util.List;

/** Star ratings and comments users leave on a report (table review). */
public interface IReviewDAO {
    public void insert(String txnId, int starRating, String filePath);

    public void insert(String txnId, int starRating, String email, String comment, String filePath);

    public void update(String txnId, String email, String comment);

    public void update(String txnId, Integer starRating, String filePath);

    public List<Review> selectAll();

    public List<Review> select(String txnId);

    public void delete(String txnId);

    public void delete();
}
