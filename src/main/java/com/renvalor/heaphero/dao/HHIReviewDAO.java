/*
 * Contract for storing and reading review rows (rating, email, comment, file path) per transaction
 * id; storage and query details belong to implementations.
 */
package com.renvalor.heaphero.dao;

import com.renvalor.diamondgc.entity.Review;

import java.util.List;

/**
 * Write and read operations on heap report reviews, keyed by transaction id.
 */
public interface HHIReviewDAO {

    public void insert(String txnId, int review, String file_path);

    public void insert(String txnId, int review, String email, String comment, String file_path);

    public void update(String txnId, String email, String comment);

    public void update(String txnId, Integer starRating, String file_path);

    public List<Review> selectAll();

    public List<Review> select(String txnId);

    public void delete(String txnId);

    /**
     * Takes no id, unlike delete(String); its scope is left to the implementation.
     */
    public void delete();
}
