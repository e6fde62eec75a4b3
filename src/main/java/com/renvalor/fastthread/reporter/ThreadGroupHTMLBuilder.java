/*
 * Builds HTML table rows, CanvasJS chart scripts and chart data strings that describe the thread
 * groups found in thread dump analysis results. One set of methods covers a single dump: a table
 * of groups, each with a doughnut chart of its thread states, plus pie data, 3D slice data and
 * legends. The other set compares dumps, using buildThreadGroups to collect per-dump counts for
 * the shared table and small doughnut charts, and threadGroupAsJSON to build one column series per
 * dump. The methods share only constants, mainly THREAD_GROUP_COLORS, indexed either by rendered
 * row position or by dump position. Most public methods catch exceptions, log them and return
 * empty output.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless holder of static builders; every method writes markup into a fresh builder and shares
 * nothing between calls.
 */
public class ThreadGroupHTMLBuilder {
    
    /**
     * Used both as the state value and as the query parameter name in group links, giving
     * "state=threadGroup&threadGroup=N".
     */
    public static final String THREAD_GROUP = "threadGroup";
    
    private static final Logger s_logger = LogManager.getLogger(ThreadGroupHTMLBuilder.class);
    /**
     * The row check uses "counter > MAX_ROWS", so up to eleven rows are rendered, for counters 0
     * through 10.
     */
    public static final int MAX_ROWS = 10;
    /**
     * Compared with ">", so the chart and legend builders emit up to seven entries, for counters 0
     * through 6.
     */
    public static final int MAX_GRAPH_ROWS = 6;
    /**
     * Text color of the per-dump header links in the multi-dump table.
     */
    public static final String MAIN_COLOR = "#E28E41";
    
    /**
     * Returns true only when there are at least two groups and the first group's share of all
     * threads, as computed by FastThreadHTMLReporter, is not zero; any exception is logged and
     * yields false.
     */
    public static boolean threadGroupExist(final AnalysisResult _analysisResult){
        // Returned only on the exception path, because every branch inside the try returns
        // directly.
        Boolean threadGroupExist = Boolean.FALSE;
        try{
            final List<SameTypeThreads> threadGroups = _analysisResult.getThreadGroups();
            
            if(threadGroups == null || threadGroups.size() == 0)
                return Boolean.FALSE;
            
            if(threadGroups.size() < 2)
                return Boolean.FALSE;
            
            // The percentage uses the first group in list order, measured against the total across
            // all groups.
            final int totalCount = FastThreadHTMLReporter.getTotalThreadsCount(threadGroups);
            float percent = FastThreadHTMLReporter.getPercentageFloat( threadGroups.get(0).getThreads().size(), totalCount);
            if(percent == 0){
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }catch (Exception e) {
            s_logger.error("Failed to compute threadGrupExist:"+ExceptionUtil.getDetails(e));
        }
        return threadGroupExist;
        
    }
    
    /**
     * Emits one table row per group that has more than one thread: a color dot, a link to that
     * group's thread list, the thread count and a doughnut of its thread states.
     */
    public static StringBuilder toThreadGroupContent(final AnalysisResult _analysisResult, final Integer _dumpId, HttpServletRequest httpServletRequest) {
        try{
            final List<SameTypeThreads> threadGroups = _analysisResult.getThreadGroups();
            if(threadGroups == null || threadGroups.size() == 0)
                return new StringBuilder();
            
            // Counts rendered rows, not list positions, so skipped single-thread groups do not use
            // up a color, a link index or a row.
            int counter = 0;
            StringBuilder builder = new StringBuilder();
            for (SameTypeThreads sameTypeThreads : threadGroups) {
                
                // Groups with zero or one thread are left out of the table.
                if(sameTypeThreads.getThreads().size() <= 1 )
                    continue;
                
                // Limit the number of thread groups listed
                if(counter > MAX_ROWS){
                    break;
                }

                // The link carries the rendered row index and the dump id, plus any extra
                // parameters from ReportURL.ycParam, so the target page can locate this group.
                String aURL = "<a href=\"same-state-threads.jsp?state="+THREAD_GROUP+"&"+THREAD_GROUP+"="+counter+
                                "&dumpId="+_dumpId+ReportURL.ycParam(httpServletRequest) +"\" target=\"_blank\"><u>";
                
                // The name is JSON-escaped before its length is checked, so the 50-character limit
                // applies to the escaped text.
                String threadGroupName = TextUtil.escapeJSON(sameTypeThreads.getType());
                
                // Longer names become 48 characters plus "..", 50 characters in all.
                if(threadGroupName.length() > 50)
                    threadGroupName = threadGroupName.substring(0,48) +"..";
                
                //State - Threads
                builder.append("<tr class=\"item\">");
                // The dot color is THREAD_GROUP_COLORS[counter]; with counter at most 10 it stays
                // inside the 24-entry array.
                builder.append("<td width=\"15%\" style=\"height: 40px;  vertical-align: middle;\" align=\"center\">"
                                +"<svg height=\"10\" width=\"10\"><circle cx=\"4\" cy=\"5\" r=\"4\" fill=\""+ THREAD_GROUP_COLORS[counter] +"\"/></svg>&nbsp;</td>");
                // The escaped name is HTML-escaped again because it is placed inside an anchor
                // tag.
                builder.append("<td style=\"height: 40px;  vertical-align: middle;\">").append(aURL).append(escapeHtml(threadGroupName)).append("</u></a>").append("</td>");
                
                builder.append("<td style=\"height: 40px;  vertical-align: middle;\" align='center'><b>")
                .append(sameTypeThreads.getThreads().size()).append("</b> threads").append("</td>");
                
                // The row index is passed on so the chart container id is unique for each dump and
                // row.
                builder.append("<td style=\"height: 40px;  vertical-align: middle;\" align='center'>").append( buildThreadStatesGraph(_dumpId, counter,  sameTypeThreads) ).append("</td>");
                
                builder.append("</tr>");
                // Incremented only after a row is written, which keeps link indices and colors
                // consecutive.
                counter++;
            }
            return builder;
            
        }catch (Exception e) {
            s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
        }
        return new StringBuilder();
    }
    
    
    /**
     * Builds a text summary of a group's per-state counts, for example "<br/>RUNNABLE:3,
     * WAITING:2" for two states; with no states it returns an empty builder.
     */
    public static StringBuilder buildThreadStates(final SameTypeThreads _sameTypeThreadGroup) {
        try{
            final List<SameTypeThreads> sameStateThreads = _sameTypeThreadGroup.getThreadStates();
            
            if(sameStateThreads == null || sameStateThreads.size() == 0)
                return new StringBuilder();
            
            StringBuilder builder = new StringBuilder("<br/>");
            Iterator<SameTypeThreads> sameTypeThreadsIterator = sameStateThreads.iterator();
            // Becomes true on the last element, so that entry gets no ", " after it.
            Boolean lastState = Boolean.FALSE;
            int counter = 0;
            while(sameTypeThreadsIterator.hasNext()){
                counter++;
                // Compares the 1-based position with the list size; for three states the third
                // pass sets the flag.
                if(counter == sameStateThreads.size()){
                lastState = Boolean.TRUE;
            }
            
            SameTypeThreads threads = sameTypeThreadsIterator.next();
            builder.append(threads.getType()).append(":")
            .append(threads.getThreads().size())
            .append(!lastState ? ", ":"");
            
        }
        return builder;
        
    }catch (Exception e) {
        s_logger.error("Failed to build buildThreadStates(): " + ExceptionUtil.getDetails(e));
    }
    return new StringBuilder();

}

/**
 * Builds pie data entries "['name',percent]," with a trailing comma, one per group with more than
 * one thread, stopping after seven entries.
 */
public static String threadGroupJSON( List<SameTypeThreads> threadGroupss){
    StringBuilder builder = new StringBuilder();
    try {
        if(threadGroupss == null || threadGroupss.size() == 0 )
            return builder.toString();
        
        
        // Percentages are measured against the total across all groups, including the skipped
        // single-thread ones.
        final int totalCount = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
        
        Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
        int counter = 0;
        while(iterator.hasNext()){
            SameTypeThreads sameTypeThreadGroup = iterator.next();
            List<FThread> threadWaiting = sameTypeThreadGroup.getThreads();
            
            if(sameTypeThreadGroup.getThreads().size() <= 1 )
                continue;
            
            if(counter > MAX_GRAPH_ROWS)
                return builder.toString();
            
            String threadGroupName = sameTypeThreadGroup.getType();
            // Names longer than 20 characters are cut to 17 characters plus "..", 19 in all.
            if(threadGroupName.length() > 20)
                threadGroupName = threadGroupName.substring(0,17) +"..";
            
            boolean sliced = counter == 0 ? true:false;
            
            // The name goes inside single quotes in script, so it is passed through escapeJs,
            // which also escapes single quotes.
            builder.append("['"+escapeJs(threadGroupName)+"',"+ FastThreadHTMLReporter.getPercentageFloat( threadWaiting.size() , totalCount)+"],");
            counter++;
        }
        
    }catch (Exception e) {
        s_logger.error("Failed to build daemon JSON: "+ExceptionUtil.getDetails(e));
        return new String();
    }
    return builder.toString();
}

/**
 * Twenty-four colors; the single-dump builders index them by rendered row and the multi-dump
 * builders by dump position, starting at 0 for dump 1.
 */
public static final String[] THREAD_GROUP_COLORS = { 
  "#FEBE10", "#D75F67", "#A9778C", "#6163A6", "#2899D5", "#72C6A7", "#C0DC8F", "#ABA8A3", "#D0C66B", "#DE764A",  "#8FAABB", "#B08BEB", "#3EA0DD", "#990099", "#23BFAA", "#FAA586",
  "#EB8CC6", "#F5A52A", "#FF9900", "#FF01D2" , "#ea1515", "#009956", "#1BCDD1", "#F01409"                                                                        
};
public static final String[] COLORS = { 
    "#E28E41", "#1AA89C", "#3366CC", "#109618", "#DC3912" ,"#01ACB2", "#41545E", "#8FAABB", "#B08BEB", "#3EA0DD", "#990099", "#23BFAA", "#FAA586", "#EB8CC6", "#F5A52A", "#FF9900", "#FF01D2" ,"#ea1515", "#009956", "#1BCDD1", "#F01409"                                                                        
};

/**
 * Prefix for chart div ids; the generated scripts look up their container by this prefix plus a
 * suffix.
 */
public static final String CONTAINER_NAME= "threadGroupStatesChartContainer_";
/**
 * Emits 3D slice data "{ color: '#...', value: pct}," with a trailing comma, using the same skip
 * rule, seven-entry cap and color order as threadGroup3DLegends, so slice i and legend i share a
 * color.
 */
public static String threadGroup3DJSON( List<SameTypeThreads> threadGroupss){
    StringBuilder builder = new StringBuilder();
    try {
        
        s_logger.info("Starting to compute thread groups 3d json!");
        if(threadGroupss == null || threadGroupss.size() == 0 ) {
            s_logger.info("Thread Groups are empty!");
            return builder.toString();
        }
        
        final int totalCount = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
        
        Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
        int counter = 0;
        while(iterator.hasNext()){
            SameTypeThreads sameTypeThreadGroup = iterator.next();
            List<FThread> threadWaiting = sameTypeThreadGroup.getThreads();
            
            // The same single-thread skip as in the legend builder keeps slice colors aligned with
            // legend colors.
            if(sameTypeThreadGroup.getThreads().size() <= 1 )
                continue;
            
            if(counter > MAX_GRAPH_ROWS)
                return builder.toString();
            
            String threadGroupName = TextUtil.escapeJSON(sameTypeThreadGroup.getType());
            if(threadGroupName.length() > 20)
                threadGroupName = threadGroupName.substring(0,17) +"..";
            
            // The color comes from the counter of emitted slices, not from the list position.
            builder.append("{ color: '"+ THREAD_GROUP_COLORS[counter] +"', value: "+ FastThreadHTMLReporter.getPercentageFloat( threadWaiting.size() , totalCount)+ "},");
            counter++;
        }
        
    }catch (Exception e) {
        s_logger.error("Failed to build daemon JSON: "+ExceptionUtil.getDetails(e));
        return new String();
    }
    return builder.toString();
}

/**
 * Emits legend cells as a colored circle plus a name, with three entries per table row; it follows
 * the same filtering and cap as threadGroup3DJSON.
 */
public static String threadGroup3DLegends( List<SameTypeThreads> threadGroupss){
    StringBuilder builder = new StringBuilder();
    try {
        if(threadGroupss == null || threadGroupss.size() == 0 ) {
            return builder.toString();
        }
        
        final int totalCount = FastThreadHTMLReporter.getTotalThreadsCount(threadGroupss);
        Iterator<SameTypeThreads> iterator = threadGroupss.iterator();
        int counter = 0;
        while(iterator.hasNext()){
            SameTypeThreads sameTypeThreadGroup = iterator.next();
            List<FThread> threadWaiting = sameTypeThreadGroup.getThreads();
            
            if(sameTypeThreadGroup.getThreads().size() <= 1 )
                continue;
            
            if(counter > MAX_GRAPH_ROWS)
                return builder.toString();
            
            String threadGroupName = TextUtil.escapeJSON(sameTypeThreadGroup.getType());
            // Names longer than 17 characters become 15 characters plus "..", 17 in all.
            if(threadGroupName.length() > 17)
                threadGroupName = threadGroupName.substring(0,15) +"..";
            
            // three legend entries per table row
            if(counter % 3 ==0)
                builder.append("<tr>");
            
            builder.append("<td style=\"border: 1px solid white;\"><svg height=\"20\" width=\"20\"><circle cx=\"10\" cy=\"10\" r=\"8\" fill=\""+ THREAD_GROUP_COLORS[counter]  +"\" /></svg></td><td style=\"border: 1px solid white;\" class=\"content\">"+ escapeHtml(threadGroupName)  +"</td>");
            counter++;
            
            // Checked after the increment, so a row closes after entries 3, 6 and so on; six
            // entries give two full rows.
            if(counter % 3 == 0)
                builder.append("</tr>");
            
        }
        
    }catch (Exception e) {
        s_logger.error("Failed to build daemon JSON: "+ExceptionUtil.getDetails(e));
        return new String();
    }
    return builder.toString();
}
    
    
    
    /**
     * Builds the state doughnut for one group row: first a script that draws the chart on page
     * load, then the empty div it draws into.
     */
    public static StringBuilder buildThreadStatesGraph(final Integer _dumpId, final int rowCount, final SameTypeThreads _sameTypeThreadGroup){
        
        final String aURL = "<a href=\"same-state-threads.jsp?state="+THREAD_GROUP+"&threadGroup="+rowCount+"&dumpId="+_dumpId+"\" target=\"_blank\"><u>";
        
        String threadGroupName = TextUtil.escapeJSON(_sameTypeThreadGroup.getType());
        if(threadGroupName.length() > 50)
            threadGroupName = threadGroupName.substring(0,48) +"..";
        
        // For example dumpId 2 and row 3 give "2_3", so the div id is
        // "threadGroupStatesChartContainer_2_3" and the function is "threadGroupStatesChart_2_3";
        // this keeps charts apart when several dumps or rows appear on one page.
        final String containerId = _dumpId +"_"+rowCount;
        StringBuilder jsBuilder = new
        StringBuilder()
        .append(buildJavaScript(containerId,
                                threadGroupName,
                                FastThreadHTMLReporter.threadStatesJSON(_sameTypeThreadGroup.getThreadStates() , true),
                                _sameTypeThreadGroup.getThreads().size(),
                                _sameTypeThreadGroup.getThreadStates()) );
        
        // The script can come before the div because the chart renders only on the window load
        // event, when the div already exists.
        jsBuilder.append("<div>\n");
        jsBuilder.append("<div id=\""+CONTAINER_NAME+containerId+"\" style=\"height:40px; width:100%;\"></div>\n");
        jsBuilder.append("</div>\n");
        return jsBuilder;
    }
    
    /**
     * The first parameter is the container id suffix, not a bare dump id; it names both the chart
     * function and the div it targets.
     */
    public static StringBuilder buildJavaScript(final String _dumpId, final String threadGroupName, final String _json, final int totalCount, final List<SameTypeThreads> threadStates){
        // The color set output is placed inside the function before the chart that refers to a
        // color set by name; _json is inserted as is into the dataPoints array.
        return new StringBuilder()
        .append("<script type=\"text/javascript\">\n")
        .append("function threadGroupStatesChart_"+_dumpId +"() {\n")
        .append("\n")
        .append(""+ FastThreadHTMLReporter.threadStatesColorset(threadStates)+"\n")
        .append("\n")
        
        .append("\tvar chart = new CanvasJS.Chart(\""+CONTAINER_NAME + _dumpId +"\",\n")
        .append("\t{ \n")
        .append("\t\tcolorSet:  \"colorset-portfolio\",\n")
        .append("\t\tbackgroundColor:  \"transparent\",\n")
        .append("\t\ttheme: \"theme1\",\n")
        .append("\t\tdata: [ \n")
        .append("\t\t{\n")
        .append("\t\t\ttype: \"doughnut\",\n")
        .append("\t\t\tindexLabel: \"{label}:{y}\",")
        .append("\t\t\ttoolTipContent: \"<b>{label}:</b> {y} threads (#percent%)\",")
        .append("\t\t\tdataPoints: [\n")
        .append("\t\t\t" + _json +"\n")
        .append("\t\t\t\t\t\t]\n")
        .append("\t\t}\n")
        .append("\t\t]\n")
        .append("\t});\n")
        .append("\tchart.render(); \n}\n")
        .append("\n")
        .append("window.addEventListener(\"load\", threadGroupStatesChart_"+_dumpId+", false);\n")
        .append("</script>\n");
        
    }
    
    
    /**
     * Builds the multi-dump comparison table: a header cell per dump linking to that dump's
     * report, then one row per group type with its thread count in each dump.
     */
    public static String toThreadGroupContentModel(final MultiDumpAnalysisResult _multiDumpAnalysisResult, HttpServletRequest httpServletRequest) {
        try{
            if(_multiDumpAnalysisResult == null)
                return "";
            
            Map<String,List<Integer>> threadGroupsMap = buildThreadGroups(_multiDumpAnalysisResult);
            
            StringBuilder builder = new StringBuilder();
            // Starts from the shared header markup of ThreadCountHTMLBuilder; the dump header
            // cells and the closing row tag are appended after it.
            builder.append(ThreadCountHTMLBuilder.THREAD_STATE_HTML);
            int aDumpCount =1;
            String aParams = "";
            // Report parameters are added to the dump links only when AppOffering identifies the
            // request as a yCrash report.
            if(AppOffering.isYCrashReport(httpServletRequest))
                aParams = "&"+ ReportURL.getReportParameters(httpServletRequest);
            final String PARAMS = aParams;
            Iterator<AnalysisResult> anRItr = _multiDumpAnalysisResult.getAnalysisResults().iterator();
            while(anRItr.hasNext()){
                AnalysisResult aResult = anRItr.next();
                // Dump numbers in the links and labels start at 1.
                builder.append("<th align=\"center\"><a href='ft-thread-report.jsp?dumpId="+aDumpCount+PARAMS+"' style='color:"+MAIN_COLOR+";'><u>Dump "+ aDumpCount +"</u></a></th>");
                aDumpCount ++;
            }
            builder.append("</tr>");
            Iterator<String> threadsTypesIterator = threadGroupsMap.keySet().iterator();
            
            while( threadsTypesIterator.hasNext()){
                String threadName = threadsTypesIterator.next();
                // Each list has one entry per dump, in dump order, so the cells line up with the
                // header cells.
                List<Integer> threadsCount = threadGroupsMap.get(threadName);
                
                builder.append("<tr>").append("<td><p class = \"text-ellipse\""+
                                              " data-toggle = \"tooltip\" data-placement = \"bottom\""+ 
                                              " title = \""+ escapeHtml(threadName) +"\">"+
                                              escapeHtml(threadName) +"</p></td>");
                Iterator<Integer> anItr = threadsCount.iterator();
                while(anItr.hasNext()){
                    Integer aCount = anItr.next();
                    // A null shows as a blank cell; buildThreadGroups fills missing dumps with 0,
                    // so those show as "0".
                    builder.append("<td align=\"center\">").append(aCount != null ? aCount:" ").append("</td>");
                }
                builder.append("</tr>");
            }
            return builder.toString();
        }catch (Exception e) {
            s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
        }
        return "";
    }
    
    /**
     * Maps each group type to its thread count per dump, in order of first appearance; for each
     * dump only its first five groups in list order are read.
     */
    public static Map<String, List<Integer>> buildThreadGroups(final MultiDumpAnalysisResult _multiDumpResult) {
        int dumpCount = 0,gCount = 0;
        // LinkedHashMap keeps first-seen order, which fixes the row order of the table and the
        // order of the charts.
        Map<String,List<Integer>> threadGroupsMap = new LinkedHashMap<String, List<Integer>>();
        Iterator<AnalysisResult> analysisResultItr = _multiDumpResult.getAnalysisResults().iterator();
        while( analysisResultItr.hasNext() ){
            AnalysisResult aResult = analysisResultItr.next();
            List<SameTypeThreads> threadGroups = aResult.getThreadGroups();
            Iterator<SameTypeThreads> threadGroupsIterator = threadGroups.iterator();
            while(threadGroupsIterator.hasNext()){
                SameTypeThreads threads = threadGroupsIterator.next();
                List<Integer> threadGroupCount =  threadGroupsMap.get(threads.getType());
                // A type seen for the first time gets one zero for every dump, so types missing
                // from some dumps still have a full-length list.
                if(threadGroupCount == null){
                    threadGroupCount = new ArrayList<Integer>();
                    // The list size equals the number of dumps; for three dumps a new type starts
                    // as [0, 0, 0].
                    Iterator<AnalysisResult> anItr = _multiDumpResult.getAnalysisResults().iterator();
                    while(anItr.hasNext()){
                        anItr.next();
                        threadGroupCount.add(0);
                    }
                    threadGroupsMap.put(threads.getType(), threadGroupCount);
                }
                // dumpCount is an int, so this is remove-by-index; with the add below it replaces
                // that dump's slot. With dumps A(4),B(2) then A(5),C(3), the map becomes A=[4,5],
                // B=[2,0] and C=[0,3].
                threadGroupCount.remove(dumpCount);
                threadGroupCount.add(dumpCount, threads.getThreads().size());
                
                // The cap counts groups per dump, so the map can hold more than five types when
                // dumps differ.
                gCount ++;
                // we are only interested in top 5 thread group count;
                if(gCount == 5){
                    break;
                }
                
            }
            dumpCount ++;
            // Resets the per-dump cap before the next dump.
            gCount = 0;
        }
        return threadGroupsMap;
        
    }
    
    /**
     * Builds a row of doughnut charts, one per group type from buildThreadGroups, each showing
     * that type's thread count in every dump.
     */
    public static String threadGroupGraphs( MultiDumpAnalysisResult multiDumpResult){
        StringBuilder threadGroupJSONBuilder = new StringBuilder();
        try{
            if(multiDumpResult == null)
                return "";
            
            int count = 0,dumpCount=1;
            threadGroupJSONBuilder.append("\n <div class = \"row\"> \n");
            threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
            Map<String,List<Integer>> threadGroupsMap = buildThreadGroups(multiDumpResult);
            Iterator<String> threadsTypesIterator = threadGroupsMap.keySet().iterator();
            while( threadsTypesIterator.hasNext()){
                String threadName = threadsTypesIterator.next();
                // Names longer than 20 characters become the first 20 characters plus "...".
                String truncatedThreadName = threadName.length() > 20  ? threadName.substring(0,20)+"..." : threadName;
                List<Integer> threadsCount = threadGroupsMap.get(threadName);
                threadGroupJSONBuilder.append("<div class = \"col-xs-2\"> \n");
                // Container ids here are the prefix plus a plain index such as "0"; the
                // single-dump charts use "dump_row" suffixes, so the two kinds of id do not
                // collide.
                threadGroupJSONBuilder.append("<div id=\""+CONTAINER_NAME+count+"\" style=\"height: 200px; width: 100%;\"></div>") ;
                threadGroupJSONBuilder.append(threadGroupJS(count, dumpCount,truncatedThreadName, threadsCount)) ;
                threadGroupJSONBuilder.append("</div>") ;
                count ++;
                dumpCount = 1;
            }
            threadGroupJSONBuilder.append("<div class = \"col-xs-1\"></div> \n");
            threadGroupJSONBuilder.append("</div>");
        }catch (Exception e) {
            s_logger.error("Failed to build toThreadGroupContent(): " + ExceptionUtil.getDetails(e));
            return "";
        }
        return threadGroupJSONBuilder.toString();
    }
    
    /**
     * Writes the script for one per-type doughnut; count picks the container and function name,
     * dumpCount is the first dump number to label, and there is one data point per entry of
     * threadsCount.
     */
    public static StringBuilder threadGroupJS(int count, int dumpCount, String _threadG, List<Integer> threadsCount){
        StringBuilder threadGroupScript = new StringBuilder();
        threadGroupScript.append("<script type=\"text/javascript\">\n");
        threadGroupScript.append("function threadGroupStatesChart_" + count +"() {\n");
        threadGroupScript.append("\n");
        threadGroupScript.append("\n");
        threadGroupScript.append("\tvar chart = new CanvasJS.Chart(\""+CONTAINER_NAME+count+"\",\n");
        threadGroupScript.append("\t{ \n ");
        // The title sits inside double quotes in script, so it is passed through escapeJs.
        threadGroupScript.append("\t\ttitle:{text: \""+escapeJs(_threadG)+"\", "
                +  " verticalAlign: \"bottom\",},"
                + " \n");
        threadGroupScript.append("\t\tcolorSet:  \"colorset-threadGroup\",\n");
        threadGroupScript.append("\t\tbackgroundColor:  \"transparent\",\n");
        threadGroupScript.append("\t\ttheme: \"theme1\",\n");
        threadGroupScript.append("\t\tdata: [ \n");
        threadGroupScript.append("\t\t{\n");
        threadGroupScript.append("\t\t\ttype: \"doughnut\",\n");
        threadGroupScript.append("\t\t\tindexLabel: \"{label}:{y}\",");
        threadGroupScript.append("\t\t\tindexLabelFontSize: 10,");
        threadGroupScript.append("\t\t\tstartAngle: 180,");
        threadGroupScript.append("\t\t\ttoolTipContent: \"<b>{label} : </b> {y}\",");
        threadGroupScript.append("\t\t\tdataPoints: [\n");
        Iterator<Integer> threadsCountItr = threadsCount.iterator();
        while(threadsCountItr.hasNext()){
            Integer aCount = threadsCountItr.next();
            // The color of Dump n is THREAD_GROUP_COLORS[n-1], the same color threadGroupAsJSON
            // uses for that dump's column series.
            threadGroupScript.append("{ y: "+ aCount +", label: \" Dump"+ dumpCount +"\", color: \""+ THREAD_GROUP_COLORS[dumpCount-1] +"\", exploded: true},");
            dumpCount++;
        }
        threadGroupScript.append("\t]\n");
        threadGroupScript.append("\t\t}\n");
        threadGroupScript.append("\t\t]\n");
        threadGroupScript.append("\t});\n");
        threadGroupScript.append("\tchart.render(); \n}\n");
        threadGroupScript.append("\n");
        threadGroupScript.append("window.addEventListener(\"load\", threadGroupStatesChart_"+ count +", false);\n");
        
        threadGroupScript.append("</script>\n");
        
        return threadGroupScript;
    }
    
    /**
     * Builds one CanvasJS column series for a single dump; counter is the 1-based dump number and
     * sets both the series name and its color.
     */
    public static String threadGroupAsJSON( MultiDumpAnalysisResult multiDumpResult, AnalysisResult result, int counter){
        
        StringBuilder threadGroupJson = new StringBuilder();
        try {
            int groupscount= 0;
            threadGroupJson.append("\n{")
            .append("type: \"column\", ")
            .append("name: \"Thread Dump-" + counter +"\", " )
            .append("legendText: \"Thread Dump-" + counter +"\", " )
            .append("showInLegend: true, " )
            .append("legendMarkerType: \"square\", " )
            .append("markerSize: 0, ")
            .append("dataPoints:[ ")
            ;
            // The categories come from the first five groups of the first dump, so every dump's
            // series is plotted against the same group types.
            AnalysisResult firstResult = multiDumpResult.getAnalysisResults().get(0);
            List<SameTypeThreads> threadGroups =firstResult.getThreadGroups();
            Iterator<SameTypeThreads> threadGroupsIterator = threadGroups.iterator();
            while(threadGroupsIterator.hasNext()){
                SameTypeThreads allThreadGroups = threadGroupsIterator.next();
                SameTypeThreads threadGroup = getThreadGroups(result, allThreadGroups);
                int threadGroupCount = 0;
                // A type missing from this dump adds no data point, but it still counts toward the
                // five-group limit.
                if(threadGroup != null && threadGroup.getThreads() != null){
                    threadGroupCount = threadGroup.getThreads().size();
                    // Labels longer than 25 characters become the first 25 characters plus "...";
                    // for counter 2 the color is THREAD_GROUP_COLORS[1].
                    threadGroupJson.append("{ y: "+ threadGroupCount +", label: \""+ ( threadGroup.getType().length() > 25 ? escapeJs(threadGroup.getType().substring(0,25))+ "..." : escapeJs(threadGroup.getType()) ) +"\", color: \""+ THREAD_GROUP_COLORS[counter-1] +"\"},");
                }
                groupscount ++;
                if(groupscount == 5){
                    break;
                }
            }
            // Closes the dataPoints array and the series object, leaving a trailing comma for the
            // next series.
            threadGroupJson.append("]},");
            groupscount = 0;
        } catch (Exception e) {
            s_logger.error("Failed to build thread group bar graph JSON:"+ExceptionUtil.getDetails(e));
        }
        
        return threadGroupJson.toString();
    }
    
    /**
     * Linear search for the first group in result whose type equals the given group's type;
     * returns null when none matches.
     */
    private static SameTypeThreads getThreadGroups(AnalysisResult result, SameTypeThreads firstResultThreadGroup) {
        List<SameTypeThreads> threadGroups = result.getThreadGroups();
        for (SameTypeThreads sameTypeThreads : threadGroups) {
            if(sameTypeThreads.getType().equals(firstResultThreadGroup.getType())){
                return sameTypeThreads;
            }
        }
        return null;
    }
    
    /**
     * Concatenates the column series of all dumps, numbering them from 1 in result order, for use
     * in one chart's data array.
     */
    public static String threadGroupJSON( MultiDumpAnalysisResult multiDumpResult){
        StringBuilder threadGroupJSON = new StringBuilder();
        try {
            
            int counter = 1;
            Iterator<AnalysisResult> anItr = multiDumpResult.getAnalysisResults().iterator();
            while(anItr.hasNext()){
                AnalysisResult aResult  = anItr.next();
                threadGroupJSON.append(threadGroupAsJSON( multiDumpResult, aResult, counter++ ));
            }
        } catch (Exception e) {
            s_logger.error("Failed to build threadCountJSON: "+ExceptionUtil.getDetails(e));
        }
        return threadGroupJSON.toString();
    }
    
    /**
     * HTML-escapes the five markup characters; a null input becomes the text "null" through
     * String.valueOf.
     */
    private static String escapeHtml(final String _text) {
        final String text = String.valueOf(_text);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Escapes text for a quoted script string literal: backslash and both quote kinds, line
     * breaks, the U+2028 and U+2029 line separators, and "<", ">" and "&" as unicode escapes so
     * the text cannot form a closing script tag.
     */
    private static String escapeJs(final String _text) {
        final String text = String.valueOf(_text);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': sb.append("\\u003c"); break;
                case '>': sb.append("\\u003e"); break;
                case '&': sb.append("\\u0026"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    
}
