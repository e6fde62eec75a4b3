package com.renvalor.ycrash.entity.notes;

/**
 * Error counts and free-form tags attached to a report.
 */
public class Notes {
	private Integer gcError;
	private Integer tdError;
	private Integer heapError;
	private String tags;
	
	public Notes() {
		
	}
	public Notes(Integer gcError, Integer tdError, Integer heapError, String tags) {
		this.gcError = gcError;
		this.tdError = tdError;
		this.heapError = heapError;
		this.tags = tags;
	}
	
	/**
	 * True when any of the three counts is above zero; null and zero both count as no error.
	 */
	public boolean isAppError() {
		if(this.gcError!=null && this.gcError>0) {
			return Boolean.TRUE;
		}
		if(this.tdError!=null && this.tdError>0) {
			return Boolean.TRUE;
		}
		if(this.heapError!=null && this.heapError>0) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Only the tags are lowercased, so source must already be lowercase to match; null tags give
	 * false.
	 */
	public boolean contains(String source) {
		try {
			// A null source makes contains throw, and the catch below turns that into false.
			if(this.tags!=null && this.tags.toLowerCase().contains(source)) {
				return Boolean.TRUE;
			}
		} catch (Exception e) {}
		return Boolean.FALSE;
	}
	
	/**
	 * @return the gcError
	 */
	public Integer getGcError() {
		return gcError;
	}
	/**
	 * @param gcError the gcError to set
	 */
	public void setGcError(Integer gcError) {
		this.gcError = gcError;
	}
	/**
	 * @return the tdError
	 */
	public Integer getTdError() {
		return tdError;
	}
	/**
	 * @param tdError the tdError to set
	 */
	public void setTdError(Integer tdError) {
		this.tdError = tdError;
	}
	/**
	 * @return the heapError
	 */
	public Integer getHeapError() {
		return heapError;
	}
	/**
	 * @param heapError the heapError to set
	 */
	public void setHeapError(Integer heapError) {
		this.heapError = heapError;
	}
	/**
	 * @return the tags
	 */
	public String getTags() {
		return tags;
	}
	/**
	 * @param tags the tags to set
	 */
	public void setTags(String tags) {
		this.tags = tags;
	}
}
