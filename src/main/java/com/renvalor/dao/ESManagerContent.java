/*
 * Stores, searches, updates and deletes Content documents in an Elasticsearch index reached
 * through AWSElasticSearchConnector, and can also create or drop a whole index. Every operation
 * follows the same path: build a JSON body (Jackson for insert, org.json elsewhere), build a URL
 * from the index name plus an endpoint suffix, generate the request, execute it and return the raw
 * response body. The index name comes from getIndexName on every call, so test runs go to a
 * separate "-test" index. Failures are logged and turned into null, "" or false instead of being
 * thrown, and the empty value differs by method.
 */
package com.renvalor.dao;

import com.amazonaws.Request;
import com.amazonaws.http.HttpMethodName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.renvalor.entity.AWSResponse;
import com.renvalor.entity.Content;
import com.renvalor.framework.connector.AWSElasticSearchConnector;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpStatus;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state, only static constants and the logger, so one instance can serve
 * concurrent callers.
 */
public class ESManagerContent implements ESManager<Content>{
	
	public static final Logger s_logger = LogManager.getLogger(ESManagerContent.class);

	/**
	 * Starts with a slash so that appending an endpoint gives a full path, for example "/content"
	 * + "/_doc" = "/content/_doc".
	 */
	private static final String CONTENT_INDEX = "/content";
	public static final String TYPE_DOC = "/_doc";
	public static final String SEARCH = "/_search";
	public static final String UPDATE = "/_update";
	public static final String PARAM_PRETTY = "?pretty=1";
	public static final String FILTER_PATH = "filter_path";
	public static final String FILTER = "hits.hits._source";

	/**
	 * With refresh=wait_for, Elasticsearch replies only after the new document is visible to
	 * searches, so a search made right after insert will find it.
	 */
	public static final String REFRESH_PARAM = "refresh";
	public static final String REFRESH_PARAM_VALUE = "wait_for";
	
	@Override
	public String insert(Content data) {
		try {
			ESManagerContent.s_logger.info("ES insert API invoked");
			ObjectMapper objectMapper = new ObjectMapper();
			String json = objectMapper.writeValueAsString(data);
			// If Jackson yields a string that StringUtil rejects, the method returns null without
			// sending a request.
			if (!StringUtil.isValid(json)) {
				return null;
			}
			String indexName = ESManagerContent.getIndexName();
			// A POST to "/content/_doc" with no id makes Elasticsearch assign the document id,
			// which is returned in the response body.
			String url = indexName + ESManagerContent.TYPE_DOC;
			ESManagerContent.s_logger.info("ES JSON payload - " + json.toString() + ", name - "+ indexName + ", API URL - " + url);
			
			Map<String, List<String>> parameters = new HashMap<>();
			List<String> refreshParam = new ArrayList<String>(1);
			refreshParam.add(ESManagerContent.REFRESH_PARAM_VALUE);
			parameters.put(ESManagerContent.REFRESH_PARAM, refreshParam);
			ESManagerContent.s_logger.info("Query param - " + parameters.toString());
			
			Request request = AWSElasticSearchConnector.generateRequest(url, json.toString().toString(), parameters, HttpMethodName.POST);
			AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
			// Only 200 or 201 count as success; any other status, or a null response, falls
			// through to the final null.
			if(response != null && (response.getHttpResponse().getStatusCode() == HttpStatus.SC_CREATED || 
					response.getHttpResponse().getStatusCode() == HttpStatus.SC_OK)) {
				ESManagerContent.s_logger.info("Successfully created new document in " + indexName + " index");
				return response.getBody();
			}	
		} catch (Exception e) {
			ESManagerContent.s_logger.error("Failed to insert data in ES - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public String search(int from, int size, List<Content> contents) {

		JSONObject query = new JSONObject();
		JSONObject bool = new JSONObject();
		JSONObject should = new JSONObject();
		JSONArray array = new JSONArray();

		try {
			ESManagerContent.s_logger.info("ES search API invoked");
			// A null list throws here, and the catch below turns it into a null return, the same
			// as an empty list.
			if(contents.size() == 0) {
				return null;
			}

			createContentSearchQuery(contents, array);

			// Example: one Content with id "a1" and title "x" gives
			// {"from":0,"size":10,"query":{"bool":{"should":[{"term":{"_id":"a1"}},{"term":{"title":"x"}}]}}},
			// and a bool with only should clauses matches a document when any one of them matches.
			should.put("should" , array);
			bool.put("bool", should);
			query.put("from", from);
			query.put("size", size);
			query.put("query", bool);

			String indexName = ESManagerContent.getIndexName();
			String url = indexName + ESManagerContent.SEARCH;
			ESManagerContent.s_logger.info("ES search API query - " + query);
			
			Request request = AWSElasticSearchConnector.generateRequest(url, query.toString(), null, HttpMethodName.POST);
			AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
			ESManagerContent.s_logger.info("ES search API response - " + response);
			
			// The body is returned whatever the status code, so an error body from Elasticsearch
			// reaches the caller as if it were a result.
			return response != null ? response.getBody() : "";
		} catch (Exception e) {
			ESManagerContent.s_logger.error("Failed to search data from ES using search API - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public String fuzzySearch(int from, int size, String searchText) {
		JSONObject mainQ = new JSONObject();
		JSONObject query = new JSONObject();
		JSONArray source = new JSONArray();
		JSONObject highlight = new JSONObject();
		
		try {
			
			// Returns null for invalid text but "" after an exception or a null response, so
			// callers can tell bad input from a failed call.
			if (!StringUtil.isValid(searchText)) {
				return null; 
			}
			
			// Calls the JSONObject overload, which builds a multi_match query over title and
			// description.
			createContentFuzzySearchQuery(searchText, query);
			buildSourceArray(source);
			buildHighlight(highlight);
			
			mainQ.put("from", from);
			mainQ.put("size", size);
			mainQ.put("query", query);
			// _source limits each hit to title, description and type, and highlight adds marked
			// fragments for title and description.
			mainQ.put("_source", source);
			mainQ.put("highlight", highlight);
			
			String indexName = ESManagerContent.getIndexName();
			String url = indexName + ESManagerContent.SEARCH;
			
			Request request = AWSElasticSearchConnector.generateRequest(url, mainQ.toString(), null, HttpMethodName.POST);
			AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
			return response != null ? response.getBody() : "";
		} catch(Exception e) {
			s_logger.error("Failed to search text using fuzzy search - " + ExceptionUtil.getBriefDetails(e));
		}
		return "";
	}
	
	public String getFuzzySearchCount(String searchText) {
		JSONObject mainQ = new JSONObject();
		JSONObject query = new JSONObject();
		try {
			
			if (!StringUtil.isValid(searchText)) {
				return null; 
			}
			createContentFuzzySearchQuery(searchText, query);
			
			// With size 0 no hits are returned, and track_total_hits true makes hits.total an
			// exact count instead of one capped at the default limit.
			mainQ.put("from", 0);
			mainQ.put("size", 0);
			mainQ.put("query", query);
			mainQ.put("track_total_hits", true);
			
			String indexName = getIndexName();
			String url = indexName + ESManagerContent.SEARCH;
			
			Request request = AWSElasticSearchConnector.generateRequest(url, mainQ.toString(), null, HttpMethodName.POST);
			AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
			return response != null ? response.getBody() : "";
		}catch(Exception e) {
			s_logger.error("Failed to get the total count of fuzzy search result - " + ExceptionUtil.getBriefDetails(e));
		}
		return "";
	}
	
	@Override
	public String update(Content data) {
		try {
			ESManagerContent.s_logger.info("ES update API invoked");

			JSONObject query = new JSONObject();
			JSONObject doc = new JSONObject();
			if(data == null) {
				ESManagerContent.s_logger.info("ESManagerContent#update :: Content object is invalid");
				return null;
			}
			if(!StringUtil.isValid(data.getId())) {
				ESManagerContent.s_logger.info("ESManagerContent#update :: document id is invalid");
				return null;
			}
			// Only non-empty fields go into the partial doc, so an empty title or description
			// leaves the stored value unchanged and a field cannot be cleared through this method.
			if(StringUtil.isValid(data.getTitle())) {
				doc.put("title", data.getTitle());
			}
			if(StringUtil.isValid(data.getDescription())) {
				doc.put("description", data.getDescription());
			}
			// When neither title nor description is set, no request is sent and null is returned.
			if(doc.length() == 0) {
				ESManagerContent.s_logger.info("ESManagerContent#update :: payload is empty");
				return null;
			}
			query.put("doc", doc);

			String indexName = ESManagerContent.getIndexName();
			// Example: id "42" gives "/content/_update/42", and the {"doc":{...}} body is merged
			// into the stored document instead of replacing it.
			String url = indexName + ESManagerContent.UPDATE + "/" + data.getId();

			Request request = AWSElasticSearchConnector.generateRequest(url, query.toString(), null, HttpMethodName.POST);
			AWSResponse response = AWSElasticSearchConnector.executeRequest(request);

			if(response != null && (response.getHttpResponse().getStatusCode() == HttpStatus.SC_CREATED || 
					response.getHttpResponse().getStatusCode() == HttpStatus.SC_OK)) {
				ESManagerContent.s_logger.info("Successfully updated document with id " + data.getId() +" in " + indexName + " index");
				return response.getBody();
			}
		}catch(Exception e) {
			ESManagerContent.s_logger.error("Failed to update the document using ES API - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	@Override
	public String delete(String id) {
		try {
			ESManagerContent.s_logger.info("ES delete API invoked to delete document with id - " + id);

			if(!StringUtil.isValid(id)) {
				ESManagerContent.s_logger.info("ESManagerContent#delete :: document id is invalid");
				return null;
			}

			String indexName = ESManagerContent.getIndexName();
			// Example: id "42" gives "/content/_doc/42", and the DELETE request has no body or
			// parameters.
			String url = indexName + ESManagerContent.TYPE_DOC + "/" + id;
			Request request = AWSElasticSearchConnector.generateRequest(url, null, null, HttpMethodName.DELETE);
			AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
			if(response != null && (response.getHttpResponse().getStatusCode() == HttpStatus.SC_CREATED || 
					response.getHttpResponse().getStatusCode() == HttpStatus.SC_OK)) {
				ESManagerContent.s_logger.info("Successfully deleted document with id " + id +" from " + indexName + " index");
				return response.getBody();
			}	
		}catch(Exception e) {
			ESManagerContent.s_logger.error("Failed to update the document using ES API - " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Private method to build the search query for the Content
	 */
	private void createContentSearchQuery(List<Content> contents, JSONArray array) {
		// An exception stops the loop, but clauses already appended stay in the array, so the
		// search still runs with a partial query.
		try {
			for(Content content : contents) {
				if(StringUtil.isValid(content.getId())) {
					buildESSearchMatchStatement("_id", content.getId(), array);
				}
				if(StringUtil.isValid(content.getTitle())) {
					buildESSearchMatchStatement("title", content.getTitle(), array);
				}
				if(StringUtil.isValid(content.getDescription())) {
					buildESSearchMatchStatement("description", content.getDescription(), array);
				}
				// Type is checked only for null because it is passed through as an Object, not
				// validated as a string.
				if(content.getType() != null) {
					buildESSearchMatchStatement("type", content.getType(), array);
				}
			}
		}catch(Exception e) {
			ESManagerContent.s_logger.error("Failed to build the ES search query - " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Puts one fuzzy clause per field at positions 0 and 1 of the array, replacing any entries
	 * already at those positions.
	 */
	private void createContentFuzzySearchQuery(String searchText, JSONArray should) {
		String[] fileds = {"title", "description"};
		
			if (StringUtil.isValid(searchText)) {
				int i = 0;
				for (String field : fileds) {
					should.put(i, buildESFuzzySearchStatement(field, searchText));
					i++;
				}
			}
	}
	
	/**
	 * Fuzziness "0" lets a word match only when it equals an analysed term exactly, with no
	 * edit-distance tolerance.
	 */
	private void createContentFuzzySearchQuery(String searchText, JSONObject query) {
		String[] fileds = { "title", "description" };
		JSONObject multiMatch = new JSONObject();
		multiMatch.put("fields", fileds);
		multiMatch.put("query", searchText);
		multiMatch.put("fuzziness", "0");
		query.put("multi_match", multiMatch);
	}
	
	/**
	 * Fixed positions mean repeated calls on the same array overwrite these three entries instead
	 * of adding more.
	 */
	private void buildSourceArray(JSONArray source) {
		source.put(0, "title");
		source.put(1, "description");
		source.put(2, "type");
	}
	
	/**
	 * Empty per-field objects ask for highlighting with Elasticsearch's default settings.
	 */
	private void buildHighlight(JSONObject highlight) {
		JSONObject fields = new JSONObject();
		JSONObject title = new JSONObject();
		JSONObject description = new JSONObject();
		fields.put("title", title );
		fields.put("description", description);
		
		highlight.put("fields", fields);
	}
	
	/**
	 * A term clause matches the value as given, without analysis, and appending means each field
	 * of each Content adds one more should clause.
	 */
	private void buildESSearchMatchStatement(String field, Object value, JSONArray array) {
		JSONObject matchItem = new JSONObject();
		JSONObject matchTerms = new JSONObject();
		matchTerms.put(field, value);
		matchItem.put("term", matchTerms);
		array.put(matchItem);
	}
	
	/**
	 * Example: field "title" and value "abc" give
	 * {"fuzzy":{"title":{"value":"abc","boost":1.0,"fuzziness":0,"prefix_length":0,"max_expansions":100}}}.
	 */
	private JSONObject buildESFuzzySearchStatement(String field, Object value) {

		JSONObject searchTerm = new JSONObject();
		JSONObject fuzzyBlock = new JSONObject();
		JSONObject fuzzy = new JSONObject();
		
		fuzzyBlock.put("value", value);
		fuzzyBlock.put("boost", 1.0);
		fuzzyBlock.put("fuzziness", 0);
		fuzzyBlock.put("prefix_length", 0); // by default 0
		fuzzyBlock.put("max_expansions", 100);
		
		searchTerm.put(field, fuzzyBlock);
		
		fuzzy.put("fuzzy", searchTerm);
				
		return fuzzy;
	}
	
	/**
	 * Unlike the document methods, the caller's index string is used as the whole URL path, so it
	 * must carry the same form as CONTENT_INDEX, such as "/content". An invalid payload returns
	 * false without sending a request.
	 */
	public boolean createIndex(String index, String payload) {
		try {
			if (StringUtil.isValid(payload)) {
				String url = index;

				Request request = AWSElasticSearchConnector.generateRequest(url, payload, null, HttpMethodName.PUT);
				AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
				if(response != null && (response.getHttpResponse().getStatusCode() == HttpStatus.SC_CREATED || 
						response.getHttpResponse().getStatusCode() == HttpStatus.SC_OK)) {
					s_logger.info("Successfully created " + index +" index");
					return Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to create AWS ES index - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	public boolean deleteIndex(String index) {
		try {
			if (StringUtil.isValid(index)) {
				String url = index;
				// check that the index exists before deleting it
				Request indexExistRequest = AWSElasticSearchConnector.generateRequest(url, null, null, HttpMethodName.HEAD);

				AWSResponse indexExistResponse = AWSElasticSearchConnector.executeRequest(indexExistRequest);
				if(indexExistResponse != null && (indexExistResponse.getHttpResponse().getStatusCode() == HttpStatus.SC_CREATED || 
						indexExistResponse.getHttpResponse().getStatusCode() == HttpStatus.SC_OK)) {

					Request request = AWSElasticSearchConnector.generateRequest(url, null, null, HttpMethodName.DELETE);
					AWSResponse response = AWSElasticSearchConnector.executeRequest(request);
					if(response != null && (response.getHttpResponse().getStatusCode() == HttpStatus.SC_CREATED || 
							response.getHttpResponse().getStatusCode() == HttpStatus.SC_OK)) {
						s_logger.info("Successfully deleted " + index +" index");
						return Boolean.TRUE;
					}
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete AWS ES index - " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}

	/**
	 * Evaluated on every call, so a change in TContext's test flag applies to the next request.
	 */
	private static String getIndexName() {
		return TContext.isTest() ? CONTENT_INDEX+"-test" : CONTENT_INDEX;
	}

}
