/*
 * Declares the same review operations as IRunReviewDAO, naming the score parameter rating;
 * RunReviewDAO implements the other interface.
 */
package com.renvalor.runmetrics.dao;

import com.renvalor.runmetrics.entity.RunReview;

import java.util.List;

public interface RunIReviewDAO {
    void insert(String txnId, int rating, String file_path);

    void insert(String txnId, int rating, String email, String comment, String file_path);

    void update(String txnId, String email, String comment);

    void update(String txnId, Integer rating, String file_path);

    List<RunReview> selectAll();

    List<RunReview> select(String txnId);

    void delete(String txnId);

    void delete();
}
