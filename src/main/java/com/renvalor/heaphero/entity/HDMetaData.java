/*
 * Holds the local and S3 locations of one uploaded heap dump and of the files derived from it: the
 * JSON output, an optional compressed copy, the three MAT report zips and the archive that bundles
 * them. MatInvoker fills in the report paths and the bundle path during analysis. computeS3Paths
 * then maps the four main local paths to S3 paths in one step, so it has to run after those local
 * paths are set. localShareFilePath picks which local copy to hand out, and toString prints every
 * field for logging. No field is validated, and any of them may be null until it is set.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.util.S3Util;

public class HDMetaData {

	private String localFilePath;// local file path
	/**
	 * Local path of the JSON output; computeS3Paths passes it to S3Util.buildS3FilePath to fill
	 * s3JSONFilePath.
	 */
	private String localJSONFilePath;
	private String localCompressedFilePath;// if compressed
	private String localEclipseFilePath;// zip archive with the generated MAT reports
	private String s3FilePath;// S3 path of the local file
	private String s3JSONFilePath;// S3 path of the local JSON file
	private String s3CompressedFilePath;// S3 path of the compressed file
	private String s3EclipseFilePath; // MAT files S3
	/**
	 * Set only by the constructors and its setter; no method here derives it from a path.
	 */
	private String originalFileName;
	private HDFilesStorageStatus hdFilesRemoteStatus;
	/**
	 * MatInvoker.computeMatReportFilePath sets this to the report prefix plus _Leak_Suspects.zip.
	 * Together with the two fields below, it names the three zips packed into
	 * localEclipseFilePath. None of the three gets an S3 path.
	 */
	private String localEclipseLeakSuspectsFilePath;
	private String localEclipseTopComponentsFilePath;
	private String localEclipseSystemOverviewFilePath;
	

	public HDMetaData() {
		super();
	}

	/**
	 * The constructors differ only in which paths they fill, and all of them leave the JSON,
	 * Eclipse and report paths null. Only this one takes an S3 path, and computeS3Paths later
	 * overwrites it.
	 */
	public HDMetaData(String compressedFilePath, String localFilePath, String s3FilePath, String oFileName) {
		super();
		this.localCompressedFilePath = compressedFilePath;
		this.s3FilePath = s3FilePath;
		this.localFilePath = localFilePath;
		this.originalFileName = oFileName;
	}

	public HDMetaData(String compressedFilePath, String localFilePath, String oFileName) {
		super();
		this.localCompressedFilePath = compressedFilePath;
		this.localFilePath = localFilePath;
		this.originalFileName = oFileName;
	}

	/**
	 * With no compressed path set, localShareFilePath returns localFilePath.
	 */
	public HDMetaData(String localFilePath, String oFileName) {
		super();
		this.localFilePath = localFilePath;
		this.originalFileName = oFileName;
	}

	/**
	 * returns file path on the local machine, which should be used for sharing:
	 * the compressed file if present, otherwise the original file
	 */
	public String localShareFilePath() {
		return (this.localCompressedFilePath != null) ? this.localCompressedFilePath : this.localFilePath;
	}

	/**
	 * Passes each of the four local paths to S3Util.buildS3FilePath and stores the result,
	 * replacing any S3 path set earlier. Call it after analysis has set localJSONFilePath and
	 * localEclipseFilePath; otherwise those inputs are still null. The three per-report paths are
	 * not mapped here.
	 */
	public void computeS3Paths() {
		this.s3FilePath = S3Util.buildS3FilePath(this.localFilePath);
		this.s3JSONFilePath = S3Util.buildS3FilePath(this.localJSONFilePath);
		this.s3CompressedFilePath = S3Util.buildS3FilePath(this.localCompressedFilePath);		
		this.s3EclipseFilePath = S3Util.buildS3FilePath(this.localEclipseFilePath);		
	}

	@Override
	public String toString() {
		// Lists every field, so the single log line written after MAT runs shows all the paths
		// resolved so far.
		return "HDMetaData [localFilePath=" + localFilePath + ", localJSONFilePath=" + localJSONFilePath
				+ ", localCompressedFilePath=" + localCompressedFilePath +", localEclipseFilePath=" + localEclipseFilePath +", s3FilePath=" + s3FilePath
				+ ", s3JSONFilePath=" + s3JSONFilePath + ", s3CompressedFilePath=" + s3CompressedFilePath
				+ ", s3EclipseFilePath=" + s3EclipseFilePath
				+ ", originalFileName=" + originalFileName + ", hdFilesRemoteStatus=" + hdFilesRemoteStatus
				+ ", localEclipseLeakSuspectsFilePath=" + localEclipseLeakSuspectsFilePath
				+ ", localEclipseTopComponentsFilePath=" + localEclipseTopComponentsFilePath
				+ ", localEclipseSystemOverviewFilePath=" + localEclipseSystemOverviewFilePath + "]";
	}
	
	public String getLocalCompressedFilePath() {
		return localCompressedFilePath;
	}

	public void setLocalCompressedFilePath(String compressedFilePath) {
		this.localCompressedFilePath = compressedFilePath;
	}

	public String getS3FilePath() {
		return s3FilePath;
	}

	public void setS3FilePath(String s3FilePath) {
		this.s3FilePath = s3FilePath;
	}

	public String getLocalFilePath() {
		return localFilePath;
	}

	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	public String getOriginalFileName() {
		return originalFileName;
	}

	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}

	public String getS3JSONFilePath() {
		return s3JSONFilePath;
	}

	public void setS3JSONFilePath(String s3jsonFilePath) {
		s3JSONFilePath = s3jsonFilePath;
	}

	public String getLocalJSONFilePath() {
		return localJSONFilePath;
	}

	public void setLocalJSONFilePath(String localJSONFilePath) {
		this.localJSONFilePath = localJSONFilePath;
	}

	public String getS3CompressedFilePath() {
		return s3CompressedFilePath;
	}

	public void setS3CompressedFilePath(String s3CompressedFilePath) {
		this.s3CompressedFilePath = s3CompressedFilePath;
	}

	public HDFilesStorageStatus getHdFilesRemoteStatus() {
		return hdFilesRemoteStatus;
	}

	public void setHdFilesRemoteStatus(HDFilesStorageStatus hdFilesRemoteStatus) {
		this.hdFilesRemoteStatus = hdFilesRemoteStatus;
	}

	public String getLocalEclipseLeakSuspectsFilePath() {
		return localEclipseLeakSuspectsFilePath;
	}

	public void setLocalEclipseLeakSuspectsFilePath(String localEclipseLeakSuspectsFilePath) {
		this.localEclipseLeakSuspectsFilePath = localEclipseLeakSuspectsFilePath;
	}

	public String getLocalEclipseTopComponentsFilePath() {
		return localEclipseTopComponentsFilePath;
	}

	public void setLocalEclipseTopComponentsFilePath(String localEclipseTopComponentsFilePath) {
		this.localEclipseTopComponentsFilePath = localEclipseTopComponentsFilePath;
	}

	public String getLocalEclipseFilePath() {
		return localEclipseFilePath;
	}

	/**
	 * MatInvoker sets this to the dump path plus _eclipse.zip, e.g. /data/dump.hprof_eclipse.zip,
	 * when it bundles the reports.
	 */
	public void setLocalEclipseFilePath(String localEclipseFilePath) {
		this.localEclipseFilePath = localEclipseFilePath;
	}

	public String getS3EclipseFilePath() {
		return s3EclipseFilePath;
	}

	public void setS3EclipseFilePath(String s3EclipseFilePath) {
		this.s3EclipseFilePath = s3EclipseFilePath;
	}

	public String getLocalEclipseSystemOverviewFilePath() {
		return localEclipseSystemOverviewFilePath;
	}

	public void setLocalEclipseSystemOverviewFilePath(String localEclipseSystemOverviewFilePath) {
		this.localEclipseSystemOverviewFilePath = localEclipseSystemOverviewFilePath;
	}
}
