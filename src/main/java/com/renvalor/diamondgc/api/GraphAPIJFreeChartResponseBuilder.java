/*
 * Renders JFreeChart graphs from a GC analysis result when the request sets graphs=true, drawing
 * each series in a colour taken from the graphColor parameter or a default. Each chart becomes a
 * PNG of fixed size and is stored either by upload to a bucket or as a local file, depending on
 * the offering. The resulting URLs are collected in a Graphs object. Failures are logged and
 * turned into null values rather than exceptions.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCGraphType;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.reporter.JFreeChartBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class GraphAPIJFreeChartResponseBuilder {

	private static final Logger s_logger = LogManager.getLogger(GraphAPIJFreeChartResponseBuilder.class);

	public static final String GRAPHS_PARAMETER = "graphs";

	public static final String GRAPHS_COLOR_PARAMETER = "graphColor";

	public static final String GRAPH_IMG_BUCKET_SUB_FOLDER = "graphs";

	/**
	 * Pixel size used for both the uploaded and the locally written PNG.
	 */
	public static final int JFREECHART_WIDTH = 1080;

	public static final int JFREECHART_HEIGHT = 600;

	public static final String GRAPH_IMG_BUCKET = "gceasydumps-graph";

	/**
	 * The uploaded object's S3 path is appended to this prefix to form the returned URL.
	 */
	public static final String GRAPAH_IMG_S3_DOMAIN = "https://graphs.reports.example/";

	public static final String GRAPH_EXTENSION = "png";

	/**
	 * Boolean.valueOf is true only for "true", ignoring case, so any other value turns graphs off,
	 * as does a missing parameter.
	 */
	public static boolean generateGraphs(HttpServletRequest request) {
		try {
			String graphParameter = request.getParameter(GRAPHS_PARAMETER);
			if (!StringUtil.isValid(graphParameter)) {
				return Boolean.FALSE;
			}
			return Boolean.valueOf(graphParameter);
		} catch (Exception e) {
			s_logger.error("Failed to determine whether graphs needs to be generated: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * A missing "#" is added before decoding, so "1fb5ab" and "#1fb5ab" give the same colour. Any
	 * value Color.decode rejects falls back to the default.
	 */
	public static Color generateGraphColor(HttpServletRequest request) {
		String graphColorParameter = request.getParameter(GRAPHS_COLOR_PARAMETER);
		if (!StringUtil.isValid(graphColorParameter)) {
			return Color.decode("#1fb5ab");
		}
		try {
			graphColorParameter = graphColorParameter.substring(0, 1).equals("#") ? graphColorParameter : "#" + graphColorParameter;
			Color color = Color.decode(graphColorParameter);
			return color;
		} catch (Exception e) {
		} 
		return Color.decode("#1fb5ab");
	}

	/**
	 * Graphs are produced only on request. Any exception drops every graph and returns null, not a
	 * partially filled object.
	 */
	public static Graphs buildGraphs(GCAnalysisResult result, HttpServletRequest request) {
		try {
			if (!generateGraphs(request)) {
				return null;
			}
			Color graphColor = generateGraphColor(request);

			String dateFormat = HTMLGCReporter.computeXAxisFormat(result.getGcLog()).getJFreeChartFormat();
			String timezone = new HTMLGCReporter().toZoneOffset(result.getGcLog());	
			Graphs graphs = new Graphs();

			// A single UUID is shared by all graphs from one request, so their file names differ
			// only by the graph-type prefix.
			UUID uuid = UUID.randomUUID();

			XYPlot plot = JFreeChartBuilder.toHeapUsageAfterGCXYPlot(result, dateFormat, timezone, graphColor);
			String url = writeToStorage(plot, GCGraphType.HEAP_USAGE_AFTER_GC, uuid, request);
			graphs.setHeapAfterGCGraph(url);

			plot =  JFreeChartBuilder.toHeapUsageBeforeGCXYPlot(result, dateFormat, timezone, graphColor);
			url = writeToStorage(plot, GCGraphType.HEAP_USAGE_BEFORE_GC, uuid, request);
			graphs.setHeapBeforeGCGraph(url);

			plot =  JFreeChartBuilder.buildGCDurationXYPlot(result, dateFormat, timezone, graphColor);
			url = writeToStorage(plot, GCGraphType.GC_DURATION, uuid, request);
			graphs.setGcDurationGraph(url);

			// The pause-duration graph is optional, so its URL stays unset when HTMLGCReporter
			// says it should not be shown.
			if (HTMLGCReporter.displayPauseTimeGraph(result)) {
				plot =  JFreeChartBuilder.buildGCPauseDurationXYPlot(result, dateFormat, timezone, graphColor);
				url = writeToStorage(plot, GCGraphType.GC_PAUSE_DURATION, uuid, request);
				graphs.setGcPauseDurationGCGraph(url);
			}

			return graphs;
		} catch (Exception e) {
			s_logger.error("Failed to build graph: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Returns the URL of the stored PNG, or null if building, rendering or uploading throws. The
	 * file name is the graph type's string form in lower case, then "-", the UUID and ".png".
	 */
	public static String writeToStorage(XYPlot plot, GCGraphType graphType, UUID uuid, HttpServletRequest request) {
		try {

			JFreeChart chart = new JFreeChart(graphType.title(), JFreeChart.DEFAULT_TITLE_FONT, plot, Boolean.TRUE); 

			String fileName = graphType.toString().toLowerCase() + "-" + uuid + "." + GRAPH_EXTENSION;

			// Unless self-hosted enterprise, upload to S3
			if (!AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) {					
				String s3FilePath = S3Util.buildS3FilePathWithName(fileName);
				InputStream is = getJFreeChartImageStream(chart);
				BaseAPIServlet.upload(GRAPH_IMG_BUCKET, s3FilePath, fileName, is);

				return GRAPAH_IMG_S3_DOMAIN + s3FilePath;
			} 
			// in enterprise, store in folder
			else {
				String filePath = FileUtil.generateGraphImageEnterpriseFilePath(fileName, GRAPH_IMG_BUCKET_SUB_FOLDER);
				writeJFreeChart(filePath, chart);

				// The local-file URL carries only the file name, in the p parameter of the
				// graph-image endpoint.
				return ShareURLUtil.urlPrefix(request) + "/" + "graph-image" + "?" + "p" + "=" + fileName;
			}
		} catch (Exception e) {
			s_logger.error("Failed to store graph: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Creates the parent directory first. Write errors are only logged, so writeToStorage still
	 * returns its graph-image URL.
	 */
	private static void writeJFreeChart(String filePath, JFreeChart jFreeChart) {
		try {

			File file = new File(filePath);
			FileUtil.createDirectory(file.getParent());

			// Written as PNG, as the name ends in .png and the S3 path stores PNG bytes.
			ChartUtilities.saveChartAsPNG( 
					file, 
					jFreeChart, 
					JFREECHART_WIDTH, 
					JFREECHART_HEIGHT ); 
		} catch (Exception e) {
			s_logger.error("Failed to write to file " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Renders the chart to an in-memory PNG. Returns null if rendering or encoding throws, and
	 * that null is what writeToStorage passes to upload.
	 */
	private static InputStream getJFreeChartImageStream(JFreeChart jfreeChart) {		
		InputStream is = null;
		try {
			BufferedImage objBufferedImage = jfreeChart.createBufferedImage(JFREECHART_WIDTH, JFREECHART_HEIGHT);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			ImageIO.write(objBufferedImage, "png", baos);
			byte[] buffer = baos.toByteArray();			 
			is = new ByteArrayInputStream(buffer);
		} catch (Exception e) {
			s_logger.error("Failed to get chart image from JFreeChart API " + ExceptionUtil.getDetails(e));
		}
		return is;
	}
}
