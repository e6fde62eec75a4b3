/*
 * Collects the problems and warnings found while analysing thread dumps and renders them as HTML
 * fragments for a report. A caller first builds a ProblemCountDescription with
 * buildProblemCountDescription, which stamps it with the next value of a per-instance counter. It
 * then registers it with addProblemCount, which files it into one of four maps, chosen by severity
 * and scope and keyed by the pattern's effect, and returns an inline button. buildHeader, the
 * summary builders and getProblemDescription later read those maps back, so they only reflect
 * descriptions registered before the call. The verbose flag decides whether details are emitted or
 * a subscription teaser appears instead.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.Pattern.Effect;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProblemPrinter {
	private static final Logger s_logger = LogManager.getLogger(ProblemPrinter.class);
	/**
	 * Problems and warnings are kept apart by severity and by scope, each grouped by effect; every
	 * list keeps the order in which addProblemCount received its entries.
	 */
	private Map<Effect, List<ProblemCountDescription>> appProblemCountMap = new HashMap<Effect, List<ProblemCountDescription>>();
	private Map<Effect, List<ProblemCountDescription>> appWarningCountMap = new HashMap<Effect, List<ProblemCountDescription>>();
	private Map<Effect, List<ProblemCountDescription>> deviceProblemCountMap = new HashMap<Effect, List<ProblemCountDescription>>();
	private Map<Effect, List<ProblemCountDescription>> deviceWarningCountMap = new HashMap<Effect, List<ProblemCountDescription>>();
	
	/**
	 * Source of the ids stamped on descriptions; the first built description gets 1, so ids are
	 * unique among descriptions built by this printer.
	 */
	private AtomicInteger problemCounter = new AtomicInteger(0);
	/**
	 * Defaults to true but is always overwritten by the constructor; it controls inline buttons in
	 * addProblemCount and the header style in buildHeader.
	 */
	private boolean isVerbose = Boolean.TRUE;
	
	public static final String PREFIX_TEXT = FastThreadHTMLReporter.danger() +"<span class=\"badge\" style=\"background-color:#ff0000;\">"; 
	public static final String CIRCLE = "<i class='fa fa-question-circle' style='color: #FF0000;'></i>";
	public static final String SUFFIX_TEXT = "</span>";
	public static final String NO_PROBLEM = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>";
	public static final String PROBLEM_COUNTER = "pc";
	public static final String REF_TOKEN = "REF_TOKEN";
	public static final String WARNING_REF_TOKEN = "WARNING_REF_TOKEN";
	public static final String HEADER_REF_TOKEN = "headerRefToken";
	public static final String WARNING_HEADER_REF_TOKEN = "warningHeaderRefToken";
	public static final String PROBLEM_TEXT = "PROBLEM_TEXT";
	public static final String PROBLEM_TEXT_HEADER = "Look for 'Problem' button in this report & click on it.";
	public static final String WARNING_TEXT_HEADER = "Look for 'Warning' button in this report & click on it.";
	/**
	 * REF_TOKEN and PROBLEM_TEXT are placeholders that addProblemCount and buildSummary substitute
	 * with the description's counter and text.
	 */
	public static final String BRILLIANCE_BUTTON_PREFIX = "<div id=\"" + REF_TOKEN + "\"><p class=\"bg-danger p-10\"><i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#"+ REF_TOKEN + "\"></i>";
	public static final String BRILLIANCE_BUTTON_SUFFIX = " " + PROBLEM_TEXT + "</p></div>";
	public static final String BRILLIANCE_BUTTON = "<div id=\"" + REF_TOKEN + "\"><p class=\"bg-danger p-10\"><i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#"+ REF_TOKEN + "\"></i>" + " " + PROBLEM_TEXT + "</p></div>";
	public static final String BRILLIANCE_BUTTON_HEADER = "<i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#" + REF_TOKEN + "\"></i>";
	public static final String WARNING_ICON = "<i class=\"fa fa-exclamation-triangle\"></i>";
	public static final String WARNING_ICON_YELLOW = "<i class=\"fa fa-exclamation-triangle fa-3x\" style=\"color:yellow\"></i>";
	public static final String WARNING_ICON_RED = "<i class=\"fa fa-times-circle fa-3x\" style=\"color:red\"></i>";
	public static final String WARNING_BUTTON_PREFIX = "<div id=\"" + REF_TOKEN + "\"><p class=\"bg-warning\"><i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#"+ WARNING_REF_TOKEN + "\"></i>";
	public static final String WARNING_BUTTON_SUFFIX = " " + PROBLEM_TEXT + "</p></div>";
	public static final String WARNING_BUTTON = "<div id=\"" + REF_TOKEN + "\"><p class=\"bg-warning\"><i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#" + WARNING_REF_TOKEN + "\"></i>" + " " + PROBLEM_TEXT + "</p></div>";
	public static final String WARNING_BUTTON_HEADER = "<i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#" + REF_TOKEN + "\"></i>";
	public static final String SMILE_FACE = "<i class=\"fa fa-smile-o fa-4x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	public static final String FROWN_FACE = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
	public static final String CPU_PROBLEM = "high CPU consumption";
	public static final String MEMORY_PROBLEM = "memory problems";
	public static final String RESPONSE_TIME_PROBLEM = "application unresponsiveness";
	public static final String HR_TAG = "<hr/>";
	
	public ProblemPrinter(boolean isVerbose){
		this.isVerbose = isVerbose;
	}
	
	/**
	 * Builds a query-string fragment, e.g. 5 gives "&pc=5", and null gives an empty string.
	 */
	public static String pcParam(Integer problemCount){
		try{
			return problemCount != null ? "&" + PROBLEM_COUNTER + "=" + problemCount : "";
		}catch(Exception e){
			s_logger.error("Failed to compute pcParam: " + ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	/**
	 * A string that does not parse as an integer, such as "abc" or null, leaves value null, so an
	 * empty string is returned.
	 */
	public static String pcParam(String problemCountString){
		Integer value = null;
		try{
			value = Integer.valueOf(problemCountString);
		}catch(Exception e){
			// not a number: no parameter is added
		}
		return pcParam(value);
	}
	
	/**
	 * Finds a registered description by its counter, searching app problems, app warnings, device
	 * problems and then device warnings, and returns the first match. Returns null when no entry
	 * carries that counter or when the search throws.
	 */
	public ProblemCountDescription getProblemDescription(int counter){
		try{
			Effect effect = null;
			List<ProblemCountDescription> probleCountDescriptions = null;
			Iterator<Effect> iterator = appProblemCountMap.keySet().iterator();
			
			while(iterator.hasNext()){
				effect = iterator.next();
				probleCountDescriptions = appProblemCountMap.get(effect);
				for(ProblemCountDescription pcDescription : probleCountDescriptions){
					if(pcDescription.getCounter() == counter){
						return pcDescription; 
					}
				}
			}

			iterator = appWarningCountMap.keySet().iterator();			
			while(iterator.hasNext()){
				effect = iterator.next();
				probleCountDescriptions = appWarningCountMap.get(effect);
				for(ProblemCountDescription pcDescription : probleCountDescriptions){
					if(pcDescription.getCounter() == counter){
						return pcDescription; 
					}
				}
			}
			
			// look in deviceProblemCount
			iterator = deviceProblemCountMap.keySet().iterator();
			while(iterator.hasNext()){
				effect = iterator.next();
				probleCountDescriptions = deviceProblemCountMap.get(effect);
				for(ProblemCountDescription pcDescription : probleCountDescriptions){
					if(pcDescription.getCounter() == counter){
						return pcDescription; 
					}
				}
			}

			iterator = deviceWarningCountMap.keySet().iterator();			
			while(iterator.hasNext()){
				effect = iterator.next();
				probleCountDescriptions = deviceWarningCountMap.get(effect);
				for(ProblemCountDescription pcDescription : probleCountDescriptions){
					if(pcDescription.getCounter() == counter){
						return pcDescription; 
					}
				}
			}
			
			return null;
		}catch(Exception e){
			s_logger.error("Failed to get problemDescription: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	/**
	 * incrementAndGet makes each call consume a new id, even if the description is never
	 * registered with addProblemCount.
	 */
	public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern){		
		Integer counter = problemCounter.incrementAndGet();
		return new ProblemCountDescription(severity, pattern, counter);
	}
	
 	/**
 	 * Only the header text is set; the inline text stays null, so addProblemCount will return no
 	 * button for it.
 	 */
 	public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String headerText){
 		return buildProblemCountDescription(severity, pattern, null, headerText, null);
 	}
	
	/**
	 * Each overload delegates here or to the two-argument form, so the counter is advanced exactly
	 * once per built description.
	 */
	public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String inlineText, String headerText, String detailedText){		
		ProblemCountDescription pcDescription = buildProblemCountDescription(severity, pattern);
		pcDescription.setDescription(inlineText);
		pcDescription.setHeaderDescription(headerText);
		pcDescription.setDetailedDescription(detailedText);
		return pcDescription;
	}
	
	public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String inlineText, String headerText, String detailedText, String apiText, String ycText){		
		ProblemCountDescription pcDescription = buildProblemCountDescription(severity, pattern);
		pcDescription.setDescription(inlineText);
		pcDescription.setHeaderDescription(headerText);
		pcDescription.setDetailedDescription(detailedText);
		pcDescription.setApiDescription(apiText);
		pcDescription.setYCHeaderDescription(ycText);
		return pcDescription;
	}
	
	public String addProblemCount(ProblemCountDescription pcDescription){
		return addProblemCount(pcDescription, ProblemScope.APP);
	}
	
	/**
	 * Files the description and returns its inline HTML button. DANGER goes to a problem map and
	 * every other severity to a warning map; DEVICE scope picks the device map and any other
	 * scope, including null, picks the app map. The description is stored even when the method
	 * returns an empty string, which happens when the printer is not verbose or the inline text is
	 * null.
	 */
	public String addProblemCount(ProblemCountDescription pcDescription, ProblemScope problemScope){
		if(pcDescription == null){
			return "";
		}
		
		Pattern pattern = pcDescription.getPattern();
		Map<Effect, List<ProblemCountDescription>> countMap = null;
		if(pcDescription.getSeverity() == Severity.DANGER){
			countMap = (problemScope == ProblemScope.DEVICE) ? deviceProblemCountMap : appProblemCountMap;  
		}else{
			countMap = (problemScope == ProblemScope.DEVICE) ? deviceWarningCountMap : appWarningCountMap;  
		}
		
		// The list for an effect is created on first use, so later descriptions with the same
		// effect append to it.
		List<ProblemCountDescription> problemsCountDescription = countMap.get(pattern.getEffect()); 
		if(problemsCountDescription == null){
		 problemsCountDescription = new ArrayList<ProblemCountDescription>();
		 countMap.put(pattern.getEffect(), problemsCountDescription);
		}
		problemsCountDescription.add(pcDescription);
		if(!isVerbose){
			return "";
		}
		if(pcDescription.getDescription() == null){
			return "";
		}
		
		String brillianceButton = null;
		if(pcDescription.getSeverity() == Severity.DANGER){
			// For example, counter 7 with DANGER yields the danger button whose id and data-target
			// are "7", with PROBLEM_TEXT then replaced by the inline description.
			brillianceButton = BRILLIANCE_BUTTON.replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));
		}else{
			brillianceButton = WARNING_BUTTON.replaceAll(REF_TOKEN, String.valueOf(pcDescription.getCounter()));			
		}
		// replace works on the literal text, so characters in the description are not treated as a
		// pattern.
		brillianceButton = brillianceButton.replace(PROBLEM_TEXT, pcDescription.getDescription());		
		return brillianceButton;
	}
	
	/**
	 * Reports the last id issued, which equals the number of descriptions built so far by this
	 * printer.
	 */
	public int getProblemCounter(){
		return problemCounter.get();
	}
		
	public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult){
		return buildHeader(multiDumpAnalysisResult, null);
	}
	
	/**
	 * Produces the report's header from the app maps only; device entries never influence it.
	 * Returns an empty string when both arguments are null, when there are no app problems or
	 * warnings, or when rendering throws.
	 */
	public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result){
		try{
			StringBuilder builder = new StringBuilder();
			if(multiDumpAnalysisResult == null && result == null){
				return builder.toString();
			}
			
			// With nothing registered for the app, each of the following checks returns the same
			// empty string as falling through does.
			if(appProblemCountMap.size() == 0 && appWarningCountMap.size() == 0){
				if(multiDumpAnalysisResult != null && multiDumpAnalysisResult.isErrorInComparativeAndChildReports() != null && multiDumpAnalysisResult.isErrorInComparativeAndChildReports() == Boolean.TRUE){
					return builder.toString();
				}
				if(ThreadUtil.isForcedDump(multiDumpAnalysisResult, result)){
					return builder.toString();
				}
				
				if(!ThreadUtil.isResultCorrect(multiDumpAnalysisResult, result)){
					return builder.toString();
				}
				
				return builder.toString();
			}
			
			builder.append("<hr/><br/>");
			
			if(!isVerbose){
				String adjective = "can";
				// "may" is used only when there are warnings but no problems, so the introduction
				// reads "may cause" instead of "can cause".
				if(appProblemCountMap.size() == 0 && appWarningCountMap.size() > 0){
					adjective = "may";
				}
				// In non-verbose mode the detected effects are still named, but the entries
				// themselves are replaced by a call to action linking to the subscription page.
				builder.append("<section class=\"ft-bg ft-color-white ft-pa-30\">")
				.append("<div class=\"row mb-20\">")
				.append("<div class=\"col-md-12\">")
				.append("<h3 class=\"font-26 g-color-white\">Problems Detected").append("</h3>")
				.append("</div>")
				.append("</div>")
				.append("<div class=\"row\">")
				.append("<div class=\"col-md-1\">")
				.append("<strong> ")
				.append(FROWN_FACE)
				.append("</strong>")
				.append("</div>")
				.append("<div class=\"col-md-8 align-self-center\">")
				.append("<p class=\"mt-4\">" + buildIntroduction(adjective))
				.append(". To see the identified problems and recommended solutions, please <a class=\"hyperlink-color\" target=\"_blank\" href=\"ft-subscription.jsp\"><u>subscribe to our plan</u></a>.</p>")
				.append("</div>").append("<div class=\"col-md-3 align-self-center text-md-right\">")
				.append("<a class=\"unify-btn btn-mid u-btn-outline-white ft-brd-2 rounded-0\" target=\"_blank\" href=\"ft-subscription.jsp\">")
				.append("Select Plan").append("</a></div>")
				.append("</div>")
				.append("</section>");
			}else{
				String adjective = "can";
				if(appProblemCountMap.size() == 0 && appWarningCountMap.size() > 0){
					adjective = "may";
				}
				builder.append(buildIntroduction(adjective)).append(". Below are the problems detected by our ML algorithms: ").append("<br/><br/>");
				
				// A summary is null when its map is empty, so an empty map adds no empty ordered
				// list.
				StringBuilder problemContent = buildAppProblemSummary();
				if(problemContent != null){
					builder.append("<ol>").append(problemContent).append("</ol>");
				}
				StringBuilder warningContent = buildAppWarningSummary();
				if(warningContent != null){
					builder.append("<ol>").append(warningContent).append("</ol>");						
				}
			}
			return builder.toString();
		}catch(Exception e){
			s_logger.error("Failed to buildHeader: " + ExceptionUtil.getDetails(e));
			return new String();
		}
	}
	
	public StringBuilder buildAppProblemSummary(){
		return buildSummary(appProblemCountMap, Severity.DANGER);
	}
	
	public StringBuilder buildAppWarningSummary(){
		return buildSummary(appWarningCountMap, Severity.WARNING);
	}
	
	public StringBuilder buildDeviceProblemSummary(){
		return buildSummary(deviceProblemCountMap, Severity.DANGER);
	}
	
	public StringBuilder buildDeviceWarningSummary(){
		return buildSummary(deviceWarningCountMap, Severity.WARNING);
	}

	/**
	 * Renders one header line per description: the danger or warning icon whose data-target is the
	 * counter, the header description and a rule. Effects come out in the map's iteration order,
	 * entries within an effect in insertion order. Returns null for a null or empty map.
	 */
	private StringBuilder buildSummary(Map<Effect, List<ProblemCountDescription>> problemCountMap, Severity severity){
		if(problemCountMap == null || problemCountMap.size() == 0) {
			return null;
		}
		
		StringBuilder summary = new StringBuilder();
		Effect effect = null;
		Iterator<Effect> iterator = problemCountMap.keySet().iterator();
		while(iterator.hasNext()){
			effect = iterator.next();
			List<ProblemCountDescription> probleCountDescriptions = problemCountMap.get(effect);
			for(ProblemCountDescription problemCountDescription : probleCountDescriptions){
				summary
				.append(((severity == Severity.DANGER) ? BRILLIANCE_BUTTON_HEADER : WARNING_BUTTON_HEADER).replace(REF_TOKEN, String.valueOf(problemCountDescription.getCounter())))
				.append(" ").append(problemCountDescription.getHeaderDescription())
				.append("<hr/>");
			}
			
		}
		
		return summary;
	}
	
	/**
	 * Renders each description as a line with the danger marker. When the description contains
	 * "<A>", that token becomes an anchor opening pointing at "#counter", e.g. counter 3 gives "<a
	 * href='#3'>"; otherwise a "click here" link to the same target is appended. Every description
	 * in the list must be non-null, as contains is called on it.
	 */
	public static StringBuilder toString(List<ProblemCountDescription> problemCounList){
		StringBuilder builder = new StringBuilder();
		String description = null;
		for (ProblemCountDescription problemCountDescription: problemCounList) {
			builder.append("<br/>").append(FastThreadHTMLReporter.danger() + " - ");
			if(problemCountDescription.getDescription().contains("<A>")) {
				description = problemCountDescription.getDescription().replace("<A>", "<a href='#" + problemCountDescription.getCounter() + "'>");
			} else {
				description = problemCountDescription.getDescription() + ". To see the problem <a href='#" + problemCountDescription.getCounter() + "'><u>click here</u></a>" ;				
			}
			builder.append(description);
		}
		return builder;
	}
	
	public void setVerbose(boolean isVerbose){
		this.isVerbose = isVerbose;
	}
	
	/**
	 * Builds the sentence naming what the detected app problems and warnings may cause. The
	 * TreeSet merges the effects of both maps without duplicates and orders them by the enum's
	 * natural order; e.g. CPU and MEMORY keys give "high CPU consumption, memory problems" in
	 * bold.
	 */
	public StringBuilder buildIntroduction(String adjective){
		StringBuilder builder = new StringBuilder();
		builder.append(" Our <b>machine learning (ML)</b> algorithms have detected problems in your application which ")
		.append(adjective)
		.append(" cause ");
		
		builder.append("<b>");
		Set<Effect> effects = new TreeSet<Effect>();
		effects.addAll(appProblemCountMap.keySet());
		effects.addAll(appWarningCountMap.keySet());
		boolean insertComma = Boolean.FALSE;
		Iterator<Effect> iterator = effects.iterator();
		while(iterator.hasNext()){
			Effect effect = iterator.next();
			// A null effect is skipped without affecting the comma logic, so no stray separator
			// appears.
			if(effect == null){
				continue;
			}
			
			if(insertComma){
				builder.append(", ");
			}else{
				insertComma = Boolean.TRUE;
			}
			
			// Effects other than CPU, MEMORY and UNRESPONSIVE append nothing, yet the comma has
			// already been written for them.
			switch(effect){
			case CPU:
				builder.append(CPU_PROBLEM);
				break;
			case MEMORY:
				builder.append(MEMORY_PROBLEM);
				break;
			case UNRESPONSIVE:
				builder.append(RESPONSE_TIME_PROBLEM);
				break;
			default:
			}
		}
		
		builder.append("</b>");
		return builder;
	}
	
	/**
	 * Returns the live app problem map, so changes made by the caller are seen by every later
	 * render.
	 */
	public Map<Effect, List<ProblemCountDescription>> getProblemCountMap() {
		return appProblemCountMap;
	}
	/**
	 * Replaces only the app problem map; the other three maps and the counter are left as they
	 * are.
	 */
	public void setProblemCountMap(
			Map<Effect, List<ProblemCountDescription>> problemCountMap) {
		this.appProblemCountMap = problemCountMap;
	}
	public Map<Effect, List<ProblemCountDescription>> getWarningCountMap() {
		return appWarningCountMap;
	}
	public Map<Effect, List<ProblemCountDescription>> getDeviceProblemCountMap() {
		return deviceProblemCountMap;
	}
	public Map<Effect, List<ProblemCountDescription>> getDeviceWarningCountMap() {
		return deviceWarningCountMap;
	}
	
}
