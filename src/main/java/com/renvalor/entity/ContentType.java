/*
 * Names three content kinds and maps each one to a table name, a table alias and a select column
 * list. Every column list uses that kind's alias and also u.name, so the surrounding query needs a
 * source aliased u.
 */
package com.renvalor.entity;

import com.renvalor.util.StringUtil;

public enum ContentType {
	QUESTION,
	ANSWER,
	COMMENT;
	
	/**
	 * Matches names case-insensitively. Text that StringUtil.isValid rejects throws
	 * IllegalArgumentException, while valid text naming no constant returns null, so callers must
	 * handle both outcomes.
	 */
	public static ContentType lineantValueOf(String contentType) {
		if (!StringUtil.isValid(contentType)) {
			throw new IllegalArgumentException("Invalid contentType - " + contentType);
		}
		
		if (ContentType.QUESTION.toString().equalsIgnoreCase(contentType)) {
			return ContentType.QUESTION;
		} else if (ContentType.ANSWER.toString().equalsIgnoreCase(contentType)) {
			return ContentType.ANSWER;
		} else if (ContentType.COMMENT.toString().equalsIgnoreCase(contentType)) {
			return ContentType.COMMENT;
		} else {
			return null;
		}
	}
	
	/**
	 * The empty-string defaults here and in the two methods below are reached only if a constant
	 * is added without a matching case.
	 */
	public String getTableName() {
		String tableName = "";
		switch(this) {
			case QUESTION: tableName = "yc_question";break;
			case ANSWER: tableName = "yc_answer";break;
			case COMMENT: tableName = "yc_comment";break;
		}
		return tableName;
	}
	
	public String getTableAlias() {
		String tableAlias = "";
		switch(this) {
			case QUESTION: tableAlias = "ycq";break;
			case ANSWER: tableAlias = "yca";break;
			case COMMENT: tableAlias = "ycc";break;
		}
		return tableAlias;
	}
	
	public String getColumnList() {
		String columnList = "";
		switch(this) {
			case QUESTION: columnList = "ycq.question_id, ycq.user_id, ycq.content_id, ycq.last_updated, u.name";break;
			case ANSWER: columnList = "yca.answer_id, yca.question_id, yca.user_id, yca.content_id, yca.last_updated, u.name";break;
			case COMMENT: columnList = "ycc.comment_id, ycc.answer_id, ycc.question_id, ycc.user_id, ycc.content_id, ycc.last_updated, u.name";break;
		}
		return columnList;
	}
	
}
