/*
 * Turns the parsed top-command results held in a YCrashResult into HTML fragments and JavaScript
 * object-literal strings for the report page. buildTOPTableRows sorts the task table and renders
 * one row per task. It calls buildToolTipContent for long text cells and buildAlerts to attach RCA
 * findings under the CPU and memory bars. buildProblemsStatements and buildAllAlerts render RCA
 * findings looked up through ProblemPrinter. The JSON builders emit comma-terminated object
 * literals with no enclosing brackets, and most builders log failures and fall back to an empty
 * string or a No Data row instead of throwing.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.entity.ProcessesByUser;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.CPUType;
import com.renvalor.ycrash.entity.top.CPUTypeUsage;
import com.renvalor.ycrash.entity.top.TaskTypeCount;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.parser.TopParser;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProcessHTMLBuilder
{
	private static final Logger s_logger = LogManager.getLogger(ProcessHTMLBuilder.class);
	/**
	 * Returned in place of table rows when there is no result or no table, or when row building
	 * fails.
	 */
	public static final String NO_DATA_FOUND_ROW = "<tr><td colspan=\"3\">No Data Found</td></tr>";
	public static final String NO_DATA = "";
	/**
	 * Opens two nested divs for a percentage bar; each use is closed by two DIV_END appends, one
	 * after the bar span and one after the value text.
	 */
	public static final String UTIL_PROGRESS = "<div class=\"util\"><div class=\"progress\">";
	public static final String DIV_END = "</div>";
	public static final String P_START = "<p class=\"@class\">";
	public static final String P_END = "</p>";
	public static final String THREADS_SUBTITLE = "(List of threads running on the device.)";
	public static final String PROCESS_SUBTITLE = "(List of processes running on the device.)";
	
    /**
     * Any exception while probing, such as a null result, is swallowed and reported as false, so
     * callers can use this as a guard before buildTOPTableRows.
     */
    public static boolean isTopTablePresent(YCrashResult ycResult)
    {
    	try
    	{
    		if(ycResult.getTopResult() != null && ycResult.getTopResult().getTable() != null &&
    				ycResult.getTopResult().getTable().size() > 0)
    			return Boolean.TRUE;
    	}
    	catch (Exception e) {/*NOP*/}
    	
    	return Boolean.FALSE;
    }
    
	/**
	 * Produces the concatenated tr elements in the order chosen by TopTableSorter. A null result
	 * or an empty table gives NO_DATA_FOUND_ROW, and so does any exception during rendering, which
	 * discards the rows already built.
	 */
	public static String buildTOPTableRows(YCrashResult ycResult, TopTableSorter.Order orderType)
	{
		if(ycResult == null)
			return NO_DATA_FOUND_ROW;
		
		List<TaskTableRow> topTableData = ycResult.getTopResult().getTable();
		if(topTableData == null || topTableData.isEmpty())
			return NO_DATA_FOUND_ROW;
		
		// The loop index i counts rows in displayed order and makes each command cell's modal id
		// unique, so the third row gets modal2.
		topTableData = TopTableSorter.sort(orderType, topTableData); 
		StringBuilder topTableRows = new StringBuilder();
		try
		{
			Iterator<TaskTableRow> tableList = topTableData.iterator();
			for(int i = 0; tableList.hasNext(); i++)
			{
				TaskTableRow tableData = tableList.next();
				
				// Cells in order are id with status, duration, user, command, CPU bar and memory
				// bar. The status paragraph's class is getProcessStatus().text() with spaces
				// turned into hyphens, while its visible label is the status object's own string
				// form. Bar widths are clamped to 100 percent, but the text beside them shows the
				// unclamped value: a CPU of 250.0 draws a full bar yet its text still reflects
				// 250.
				topTableRows.append("<tr>")
				.append("<td>")
				.append(tableData.getProcessId())
				.append(P_START.replace("@class", tableData.getProcessStatus().text().replace(" ", "-"))+tableData.getProcessStatus()+P_END)
				.append("</td>")
				.append("<td>")
				.append(StringUtil.isValid(tableData.getDuration()) ? buildToolTipContent(tableData.getDuration(), i, false) : "-")
				.append("</td>")
				.append("<td>")
				.append(escapeHtml(String.valueOf(tableData.getUser())))
				.append("</td>")
				.append("<td>")
				.append(buildToolTipContent(tableData.getCommand(), i, true))
				.append("</td>")
				.append("<td>")
				.append(UTIL_PROGRESS)
				.append("<span style=\"width: "+(tableData.getCpu() > 100.00f ? 100.00f : tableData.getCpu())+"%\"></span>\n")
				.append(DIV_END)
				.append("<p>"+DataFormatter.decimalFormat(tableData.getCpu())+"%"+P_END)
				.append(DIV_END);
				// Only findings whose description mentions CPU go under the CPU bar; the same item
				// list is filtered again for Memory below.
				if(tableData.getRCAReportItems() != null)
					buildAlerts(topTableRows, ycResult.getRcaReport(), tableData.getRCAReportItems(), "CPU");
				topTableRows.append("</td>")					
				.append("<td>")
				.append(UTIL_PROGRESS)
				.append("<span style=\"width: "+(tableData.getMemory() > 100.00f ? 100.00f : tableData.getMemory())+"%\"></span>\n")
				.append(DIV_END)
				.append("<p>"+DataFormatter.decimalFormat(tableData.getMemory())+"%"+P_END)
				.append(DIV_END);
				if(tableData.getRCAReportItems() != null)
					buildAlerts(topTableRows, ycResult.getRcaReport(), tableData.getRCAReportItems(), "Memory");
				topTableRows.append("</td>")
				.append("</tr>");
			}
		}
		catch (Exception e) 
		{
			s_logger.error("Failed to build Process table rows: " + ExceptionUtil.getDetails(e));
			return NO_DATA_FOUND_ROW;
		}
		
		return topTableRows.toString();
	}
    
    /**
     * Text of 16 characters or fewer, measured before escaping, is returned just escaped. Longer
     * text is wrapped in a location div plus a hover tooltip span, so the 17-character java -jar
     * app.jar is wrapped. Only command cells also get a modal link, whose id (modal plus the row
     * index) is passed to setCommand and whose data-report-id carries the escaped text.
     */
    public static String buildToolTipContent(String command, int id, boolean isCommandColumn)
    {
    	String escapedCommand = escapeHtml(command);
    	if(command.length() > 16)
    	{
    		StringBuilder cmdModal = new StringBuilder();
    		cmdModal.append("<div class=\"location\">");
    		if(isCommandColumn)
    			cmdModal.append("<a href=\"#command\" id=\"modal"+id+"\" rel=\"modal:open\" data-report-id=\""+escapedCommand+"\" onclick=\"setCommand('modal"+id+"')\">")
    				.append(escapedCommand)
    				.append("</a>");
    		else cmdModal.append(escapedCommand);
    		
    		cmdModal
    		.append("</div>")
    		.append("<span class=\"tooltip\">")
    		.append(escapedCommand)
    		.append("</span>");
    		
    		return cmdModal.toString();
    	}
    	else return escapedCommand;
    }
    
    /**
     * Replaces the five HTML-significant characters with entities so the text renders literally in
     * element content and in quoted attributes; working one character at a time means emitted
     * entities are never re-escaped.
     */
    private static String escapeHtml(String text)
    {
    	StringBuilder escaped = new StringBuilder(text.length());
    	for(char c : text.toCharArray())
    	{
    		switch(c)
    		{
    		case '&': escaped.append("&amp;"); break;
    		case '<': escaped.append("&lt;"); break;
    		case '>': escaped.append("&gt;"); break;
    		case '"': escaped.append("&quot;"); break;
    		case '\'': escaped.append("&#39;"); break;
    		default: escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }
    
    /**
     * Appends one paragraph per referenced finding whose description contains usageType, red for
     * DANGER and yellow for WARNING; other severities add nothing. Items are resolved by number
     * through rcaReport.getProblemDescription. An exception stops the loop but keeps whatever was
     * already appended to builder.
     */
    public static void buildAlerts(StringBuilder builder, ProblemPrinter rcaReport, 
    		List<Integer> rcaReportItems, String usageType)
    {
    	if(rcaReportItems == null || rcaReportItems.size() == 0)
    		return;
    	
    	try
    	{
    		Iterator<Integer> iterator = rcaReportItems.iterator();
    		while(iterator.hasNext())
    		{
	    		ProblemCountDescription rcaReportItem = rcaReport.getProblemDescription(iterator.next()); 
	    		if(rcaReportItem.getDescription().contains(usageType))
	    		{
		    		if(rcaReportItem.getSeverity().equals(Severity.DANGER))
		    			builder.append("<p class=\"warn-txt-red\" id='"+rcaReportItem.getProcessErrorCounter()+"'>"
		    							+"<i class=\"fa fa-exclamation-triangle g-color-red\"></i> "
		    							+"<span class=\"g-color-red\">"+rcaReportItem.getDescription()+"</span>"
		    							+P_END);
		    		
		    		if(rcaReportItem.getSeverity().equals(Severity.WARNING))
		    			builder.append("<p class=\"warn-txt-yellow\" id='"+rcaReportItem.getProcessErrorCounter()+"'>"
		    							+"<i class=\"fa fa-exclamation-triangle\"></i> "
		    							+"<span>"+rcaReportItem.getDescription()+"</span>"
		    							+P_END);
		    	}
    		}
    	}
    	catch (Exception e) 
		{
    		s_logger.error("Failed to build Alerts: " + ExceptionUtil.getDetails(e));
		}
    }
    
    /**
     * Sorts the caller's list in place by TaskTypeCount's natural order, then emits one literal
     * per non-zero count, each ending in a comma and newline; a type with count 4 gives y: 4 and a
     * tooltip ending in : 4. A null or empty list, or any failure, yields NO_DATA.
     */
    public static String buildTaskTypeCountJSON(List<TaskTypeCount> taskTypeCount)
    {
    	try
    	{
			if(taskTypeCount == null || taskTypeCount.isEmpty())
				return NO_DATA;
			
			Collections.sort(taskTypeCount);
			StringBuilder JSONBuilder = new StringBuilder();
			Iterator<TaskTypeCount> taskTypeItr = taskTypeCount.iterator();
			while(taskTypeItr.hasNext())
			{
				TaskTypeCount taskType = taskTypeItr.next();
				if(taskType.getCount() == 0)
					continue;
				
				JSONBuilder.append("{y: ").append(taskType.getCount()).append(", name: '")
				.append(taskType.getTaskType())
				.append("', exploded: true, toolTipContent: '"+taskType.getTaskType()+" : "+taskType.getCount()+"'}, \n");
			}
			
			return JSONBuilder.toString();
    	}
    	catch (Exception e) 
    	{
    		s_logger.error("Failed to buildTaskTypeCountJSON(): " + ExceptionUtil.getDetails(e));
		}
    	
    	return NO_DATA;
    }
    
    /**
     * Uses each usage as both y and a percent index label; the tooltip keeps a literal {y} token
     * and the raw enum name. A failure part-way returns the literals already built.
     */
    public static String buildCPUStatsJSON(List<CPUTypeUsage> CPUTypes)
    {
    	StringBuilder JSONBuilder = new StringBuilder();
    	try
    	{
    		for(CPUTypeUsage CPUType : CPUTypes)
    			JSONBuilder.append("{y: " + CPUType.getUsage() + ", label: '" + getCPUTypeName(CPUType.getCpuType()) + "', " + 
    								"indexLabel: '" + CPUType.getUsage() + "%', " + 
    								"toolTipContent: '" + CPUType.getCpuType() + " : {y}%'},");
    	}
    	catch (Exception e) 
    	{
    		s_logger.error("Failed to buildCPUStatsJSON(): " + ExceptionUtil.getDetails(e));
		}    	

    	return JSONBuilder.toString();
    }
    
    /**
     * Maps each top CPU field abbreviation to a readable label that keeps the abbreviation in
     * parentheses.
     */
    private static String getCPUTypeName(CPUType cpuType)
    {
    	switch(cpuType)
    	{
    	case us: return "user(us)";
		case sy: return "system(sys)";
		case ni: return "nice(ni)";
		case id: return "idle(id)";
		case wa: return "waiting(wa)";
		case hi: return "hardware interrupt(hi)";
		case si: return "software interrupt(si)";
    	case st: return "stolen(st)";	
    	default: return "";
    	}
    }
    
    /**
     * One literal per user with its process count; a null list or any other failure yields
     * NO_DATA.
     */
    public static String buildUserTaskCountJSON(List<ProcessesByUser> userTaskCount)
    {
    	try
    	{
    		StringBuilder JSONBuilder = new StringBuilder();
    		for(ProcessesByUser processesByUser : userTaskCount)
    			JSONBuilder.append("{y: " + processesByUser.getProcessCount() + ", label: '" + processesByUser.getUserName() + "' }, \n");

    		return JSONBuilder.toString();
    	}
    	catch (Exception e) 
    	{
    		s_logger.error("Failed to buildUserTaskCountJSON(): " + ExceptionUtil.getDetails(e));
		}
    	
    	return NO_DATA;
    }
    
    /**
     * MEM_STATS selects the memory/swap findings and every other line type selects the CPU
     * findings. Each finding becomes a topWarn paragraph with a red icon for DANGER or a yellow
     * icon for WARNING. A failure keeps the paragraphs already built.
     */
    public static String buildProblemsStatements(YCrashResult ycResult, TopParser.LineType lineType)
    {
    	StringBuilder problemBuilder = new StringBuilder();
    	try
    	{
    		List<Integer> rcaReportItems = (lineType == TopParser.LineType.MEM_STATS ? 
    				ycResult.getTopResult().getRcaReportMemSwapItems() : 
    					ycResult.getTopResult().getRcaReportCPUItems());
    		
    		for(Integer problemCounter : rcaReportItems)
    		{
    			ProblemCountDescription rcaReportItem = ycResult.getRcaReport().getProblemDescription(problemCounter);
    			if(rcaReportItem.getSeverity().equals(Severity.DANGER))
    				problemBuilder.append("<p class=\"topWarn\" id='"+rcaReportItem.getProcessErrorCounter()+"' >"
    									  +"<i class=\"fa fa-times-circle warn-txt-red\"></i> "+rcaReportItem.getDescription()
    									  +P_END);
				
    			if(rcaReportItem.getSeverity().equals(Severity.WARNING))
    				problemBuilder.append("<p class=\"topWarn\" id='"+rcaReportItem.getProcessErrorCounter()+"'>"
    									  +"<i class=\"fa fa-exclamation-triangle warn-txt-yellow\"></i> "+rcaReportItem.getDescription()
    									  +P_END);
    		}
    	}
    	catch (Exception e) 
    	{
    		s_logger.error("Failed to buildProblemsStatements(): " + ExceptionUtil.getDetails(e));
		}
    	
    	return problemBuilder.toString();
    }
    
    /**
     * Renders every device problem, then every device warning, each followed by an hr separator.
     * The string is then passed to TextUtil.replaceLastStringOccurance with an empty replacement
     * for the last separator.
     */
    public static String buildAllAlerts(ProblemPrinter problems)
    {
    	StringBuilder alerts = new StringBuilder();
    	try
    	{
			Map<Pattern.Effect, List<ProblemCountDescription>> problem = problems.getDeviceProblemCountMap();
			for(Pattern.Effect effect : problem.keySet())
				for(ProblemCountDescription desc : problem.get(effect))
				    alerts.append("<p><i class=\"fa fa-times-circle warn-txt-red\"></i> ")
				    .append(desc.getDetailedDescription())
				    .append(P_END)
				    .append("<hr/>");
			
			Map<Pattern.Effect, List<ProblemCountDescription>> warning = problems.getDeviceWarningCountMap();
			for(Pattern.Effect effect : warning.keySet())
				for(ProblemCountDescription desc : warning.get(effect))
					alerts.append("<p><i class=\"fa fa-exclamation-triangle warn-txt-yellow\"></i> ")
				    .append(desc.getDetailedDescription())
				    .append(P_END)
				    .append("<hr/>");
    	}
    	catch (Exception e) 
    	{
    		s_logger.error("Failed to buildAllAlerts(): " + ExceptionUtil.getDetails(e));
		}
    	
    	return TextUtil.replaceLastStringOccurance(alerts.toString(), "<hr/>", "");
    }
    
    /**
     * Labels entries by position as 1, 5 and 15 minutes, so the list must be in that order. A
     * fourth entry indexes past mins, which lands in the catch and turns the whole result into
     * NO_DATA.
     */
    public static String buildLoadAveragesJSON(List<Float> loadAverages)
    {
    	try
    	{
    		StringBuilder JSONBuilder = new StringBuilder();
    		int min = 0;
    		int[] mins = new int[] {1, 5, 15};
    		for(Float loadAverage : loadAverages)
    			JSONBuilder.append("{y: " + loadAverage + ", label: '" + mins[min++] + "Min' }, \n");

    		return JSONBuilder.toString();
    	}
    	catch (Exception e) 
    	{
    		s_logger.error("Failed to buildLoadAveragesJSON(): " + ExceptionUtil.getDetails(e));
		}
    	
    	return NO_DATA;
    }
    
    /**
     * Chooses thread or process wording from the top result's isThreads flag and expects a
     * non-null top result.
     */
    public static String getSubTitle(YCrashResult ycResult)
    {
    	if(ycResult.getTopResult().isThreads()) return THREADS_SUBTITLE;
    	return PROCESS_SUBTITLE;
    }
}
