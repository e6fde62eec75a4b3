/*
 * Contract for storing, changing, reading and removing Review records keyed by a transaction id.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.diamondgc.entity.Review;

import java.util.List;

public interface FTIReviewDAO {
    void insert(String txnId, int rating, String filePath);

    void insert(String txnId, int rating, String email, String comment, String filePath);

    void update(String txnId, String email, String comment);

    /**
     * rating is a boxed Integer here, so null can be passed, unlike the int rating taken by both
     * inserts.
     */
    void update(String txnId, Integer rating, String filePath);

    List<Review> selectAll();

    List<Review> select(String txnId);

    void delete(String txnId);

    void delete();
}
