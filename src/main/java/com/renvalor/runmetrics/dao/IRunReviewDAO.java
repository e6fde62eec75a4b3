/*
 * Declares review storage operations keyed by transaction id: inserts with or without email and
 * comment, two update forms, lookups, and deletes.
 */
package com.renvalor.runmetrics.dao;

import com.renvalor.runmetrics.entity.RunReview;

import java.util.List;

public interface IRunReviewDAO {

    public void insert(String txnId, int review, String file_path);
    
    public void insert(String txnId, int review, String email, String comment, String file_path);

    public void update(String txnId, String email, String comment);
    
    public void update(String txnId, Integer starRating, String file_path);

    public List<RunReview> selectAll();

    public List<RunReview> select(String txnId);

    public void delete(String txnId);

    public void delete();
}
