/*
 * Parses a folder of HTML heap-report pages with Jsoup and copies their figures into a
 * ReportResponse, and a few counts into an optional HeapHeroJSONResponse, mostly as ready-made
 * HTML table rows. scrape is the entry point: it checks the leak-suspects folder, then runs one
 * scraper per page in a fixed order. scrapeOverview must run first because the histogram,
 * biggest-object, duplicate-string and finalizer scrapers divide sizes by
 * heapStatsResponse.totalCount, which it fills. Each page scraper catches and logs its own
 * exceptions, so a missing or malformed page leaves only its own fields unset. Inefficiencies are
 * found by walking an index page, then per-class-loader pages, then duplicate-string and finalizer
 * pages; flags on the response make the first page with data win.
 */
package com.renvalor.heaphero.matpower.scraper;

import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.web.LargeObjectsResponse;
import com.renvalor.heaphero.entity.web.ReportResponse;
import com.renvalor.heaphero.util.RCAReportItemFactoryHH;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Entities;
import org.jsoup.select.Elements;

public class MScraper {
    /**
     * Shared by every method; the page scrapers log failures here instead of rethrowing them.
     */
    public static final Logger s_logger = LogManager.getLogger(MScraper.class);
    public static final String UTF_8 = "UTF-8";
    /**
     * Prefix for the inbound-reference table in a leak detail; its three columns match the three
     * cells that scrapeMemoryLeakDetailInboundReferences appends per row.
     */
    public static final String ML_INBOUND_REFERENCES_TABLE_HEADER = "<table class='table table-bordered'><tr>\t<th>Class Name</th> \t<th>Shallow Heap</th> \t<th>Retained Heap</th> </tr>";
    /**
     * Prefix for the outbound-reference table; its four columns match the four cells appended per
     * row by scrapeMemoryLeakDetailOutboundReferences.
     */
    public static final String ML_OUTBOUND_REFERENCES_TABLE_HEADER = "<table class='table table-bordered'><tr>\t<th>Class Name</th> \t<th>Number of Objects</th> \t<th>Shallow Heap</th> \t<th>Retained Heap</th> </tr>";
    /**
     * Returned by the leak-detail section builders in place of a fragment when their section is
     * absent or fails.
     */
    public static final String NO_DATA = "";
    /**
     * Compared with equals against each h5 text in scrapeThreadStacktrace, so only an exact
     * heading matches.
     */
    public static final String THREAD_STACK = "Thread Stack";
    /**
     * Seeds the builder in scrapeThreads; the three header cells line up with the name, size and
     * daemon cells of each row.
     */
    public static final String THREAD_TABLE_HEADER = "<table class='table table-bordered'><tr>" +
            "\t<th>Thread Name</th> " +
            "\t<th>Size</th> " +
            "\t<th>Is Daemon</th> " +
            "</tr>";
    public static final String TOTAL_SIZE_IS = "Total size is ";

    /**
     * Only the leak-suspects folder is validated here; the top-components folder is checked later
     * by scrapeInefficiencies, which just logs and returns if its index page is missing.
     */
    public static void scrape(String matLeakSuspectsFolder, String matTopComponentsFolder, ProblemPrinter rcaReport, HttpServletRequest request, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        File file = new File(matLeakSuspectsFolder);
        // Thrown for a missing path and also for a plain file; after this point no scraper lets an
        // exception reach the caller.
        if (file.exists() == false || file.isDirectory() == false) {
            throw new IllegalArgumentException(matLeakSuspectsFolder + " doesn't exist!");
        }
        // Runs first because the later scrapers compute percentages from
        // heapStatsResponse.totalCount, which this call sets from the heap size row.
        scrapeOverview(matLeakSuspectsFolder, webResponse, apiResponse);
        // The only step that uses rcaReport and the request-based links for leak detail pages.
        scrapeLeakSuspects(matLeakSuspectsFolder, rcaReport, request, webResponse, apiResponse);
        scrapeClassHistogram(matLeakSuspectsFolder, webResponse, apiResponse);
        scrapeBiggestObjects(matLeakSuspectsFolder, webResponse, apiResponse);
        scrapeSystemProperties(matLeakSuspectsFolder, webResponse, apiResponse);
        scrapeThreads(matLeakSuspectsFolder, request, webResponse, apiResponse);
        // Reads from the second folder, unlike every earlier step.
        scrapeInefficiencies(matTopComponentsFolder, request, webResponse, apiResponse);
    }

    /**
     * Maps each row of the first table.result by its label, via PageOverviewElement.fromText, onto
     * a heapStatsResponse field. Only the class count, heap size and object count are mirrored
     * into apiResponse, and only when it is non-null.
     */
    protected static void scrapeOverview(String mDirPath, ReportResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.Overview.filePath());
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + MPage.Overview);
                return;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);

            // Elements.first() returns null when no table.result exists; the next line then throws
            // and the outer catch logs it, leaving every overview field unset.
            Element table = doc.select("table.result").first(); //select the first table.
            List<Element> rows = table.select("tr");

            for (Element row : rows) {
                // The label cell must exist for every row; the value cell is read only after the
                // label is recognized.
                List<Element> cols = row.getElementsByTag("td");
                String name = cols.get(0).text();
                PageOverviewElement overviewElement = PageOverviewElement.fromText(name);
                // Rows whose label fromText does not recognize are skipped without reading a
                // value.
                if (overviewElement == null) {
                    continue;
                }
                String value = cols.get(1).text();
                switch (overviewElement) {
                    case classCount:
                        response.heapStatsResponse.classCount = value;
                        if (apiResponse != null) {
                            apiResponse.setClassCount(value);
                        }
                        break;
                    // The heap size is stored as totalCount; later scrapers use it as the
                    // denominator for every percentage they render.
                    case HeapSize:
                        response.heapStatsResponse.totalCount = value;
                        if (apiResponse != null) {
                            apiResponse.setTotalSize(value);
                        }
                        break;
                    case ObjectCount:
                        response.heapStatsResponse.objectCount = value;
                        if (apiResponse != null) {
                            apiResponse.setObjectCount(value);
                        }
                        break;
                    // These four values go only into the web response and never into apiResponse.
                    case classLoaders:
                        response.heapStatsResponse.classLoaders = value;
                        break;
                    case gcRoots:
                        response.heapStatsResponse.gcRoots = value;
                        break;
                    case compressedOP:
                        response.heapStatsResponse.compressedObjectPointers = value;
                        break;
                    case identifierSize:
                        response.heapStatsResponse.identifierSize = value;
                        break;
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to scrape overview page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Treats each div.important as one leak suspect. A running zero-based counter ties the
     * summary's "More details" link id to the index under which scrapeMemoryLeakDetail stores that
     * suspect's detail.
     */
    protected static void scrapeLeakSuspects(String mDirPath, ProblemPrinter rcaReport, HttpServletRequest request, ReportResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.LeakSuspects.filePath());
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + MPage.LeakSuspects);
                return;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);
            // Replaced before any detail page is read, because scrapeMemoryLeakDetail adds its
            // PageDetail entries to this object.
            response.memLeakSuspects = new LargeObjectsResponse();

            Elements suspectElements = doc.select("div.important");
            int counter = 0;
            StringBuilder builder = new StringBuilder();
            for (Element element : suspectElements) {
                // Built before counter is incremented below, so the first suspect links with id=0
                // and its detail is also stored at index 0.
                String hyperlink = "./heap-report-a-memory-leak.jsp?id=" + counter + ReportURL.ycParam(request) + WebResponseUtil.matParam();
                // Jsoup's getElementsByTag includes the element itself, so get(0) is the
                // div.important itself and the description is its first paragraph.
                Element description = (element.getElementsByTag("div").get(0)).getElementsByTag("p").get(0);
                String descriptionText = MScraperUtil.trimMemLeakDescription(description.text());
                Elements links = element.select("a[href]");
                // The first link's href names the detail page, resolved relative to mDirPath by
                // scrapeMemoryLeakDetail.
                String pageLink = (links.get(0)).attr("href");
                // Post-increment: the detail is stored under the current counter, then the counter
                // moves on for the next suspect.
                boolean isDetails = scrapeMemoryLeakDetail(mDirPath, pageLink, descriptionText, response, counter++);
                builder.append("<i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#REF_TOKEN\"></i> ").append(Entities.escape(descriptionText));
                // Each suspect also becomes a problem entry on rcaReport, whether or not its
                // detail page could be read.
                ProblemCountDescription pc = RCAReportItemFactoryHH.buildMATMemoryLeakItem(descriptionText, rcaReport);
                rcaReport.addProblemCount(pc);
                // The link is added only when the detail page was parsed and stored; otherwise the
                // suspect is listed without it.
                if (isDetails) {
                    builder.append(" <a href='" + hyperlink + "' target='_blank' style='color:#FB4D2A;text-decoration:underline;'>More details</a><br/>");
                }
                builder.append("<br/>");
            }
            // Assigned only after the loop, so an exception in the loop leaves problems unset
            // while memLeakSuspects has already been replaced.
            response.problems = builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to scrape class Histogram page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns TRUE only when the detail page exists, holds at least four table.result elements and
     * its PageDetail has been stored. Table 0 supplies inbound references and table 2 outbound
     * ones; tables 1 and 3 are not read.
     */
    protected static boolean scrapeMemoryLeakDetail(String mDirPath, String pageLink, String description, ReportResponse response, int counter) {
        try {
            File pagePath = new File(mDirPath + File.separator + pageLink);
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + mDirPath + File.separator + pageLink);
                return Boolean.FALSE;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);
            Elements tableElements = doc.select("table.result");
            // Pages with fewer than four result tables produce no detail, which hides the "More
            // details" link for that suspect.
            if (tableElements.size() < 4) {
                return Boolean.FALSE;
            }
            Element inboundReferencesTable = tableElements.get(0);
            Element outboundReferencesTable = tableElements.get(2);
            StringBuilder builder = new StringBuilder();
            // Order of the content is escaped description, inbound table, outbound table, thread
            // stack; each section builder returns NO_DATA on failure, so a broken section is
            // dropped without failing the whole detail.
            builder.append(Entities.escape(description)).append("<br/><br/>").append(scrapeMemoryLeakDetailInboundReferences(inboundReferencesTable)).append("<br/>").append(scrapeMemoryLeakDetailOutboundReferences(outboundReferencesTable)).append("<br/>").append(scrapeThreadStacktrace(doc));
            PageDetail pageDetail = new PageDetail();
            pageDetail.title = "Memory Leak Suspect";
            pageDetail.content = builder.toString();
            // Stored under the same counter that scrapeLeakSuspects put into the link's id
            // parameter.
            response.memLeakSuspects.addObjectDetail(counter, pageDetail);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to scrapeMemoryLeakDetail: " + ExceptionUtil.getDetails(e));
        }
        // Reached only after an exception has been logged.
        return Boolean.FALSE;
    }

    /**
     * Copies the body rows of the inbound table into a three-column HTML table; sizes are copied
     * as shown, without passing through MScraperUtil.smartBytes. A row whose first cell has no
     * anchor throws, is logged and is skipped alone.
     */
    private static String scrapeMemoryLeakDetailInboundReferences(Element shortestPathToAccumulationTable) {
        try {
            Element tableBody = shortestPathToAccumulationTable.getElementsByTag("tbody").get(0);
            List<Element> rows = tableBody.getElementsByTag("tr");
            StringBuilder builder = new StringBuilder();
            builder.append("<h3>Who is referencing Suspect Object?</h3>");
            builder.append(ML_INBOUND_REFERENCES_TABLE_HEADER);
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String className = (cols.get(0).getElementsByTag("a").get(0)).text();
                    String shallowHeap = cols.get(1).text();
                    String retainedHeap = cols.get(2).text();
                    // The total check runs after all cells are read, so a total row with too few
                    // cells is logged as a failed row rather than silently skipped.
                    if (className.contains("Total: ")) { //skip last row
                        continue;
                    }
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + Entities.escape(MScraperUtil.trim(className)) + "</td>")
                            .append("<td>" + shallowHeap + "</td>")
                            .append("<td>" + retainedHeap + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            // Closed even if every row was skipped, which yields a table holding only the header.
            builder.append("</table>");
            return builder.toString();
        } catch (Exception e) {
        }
        // Reached when the outer steps throw, for example when the table has no tbody; that
        // failure is not logged.
        return NO_DATA;
    }

    /**
     * Like the inbound builder but with four columns, and both heap sizes pass through
     * MScraperUtil.smartBytes.
     */
    private static String scrapeMemoryLeakDetailOutboundReferences(Element outboundReferencesTable) {
        try {
            Element tableBody = outboundReferencesTable.getElementsByTag("tbody").get(0);
            List<Element> rows = tableBody.getElementsByTag("tr");
            // An empty body yields NO_DATA, so no header-only outbound table is emitted.
            if (rows.isEmpty() || rows == null) {
                return NO_DATA;
            }
            StringBuilder builder = new StringBuilder();
            builder.append("<h3>What does Suspect Object hold?</h3>");
            builder.append(ML_OUTBOUND_REFERENCES_TABLE_HEADER);
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String className = (cols.get(0).getElementsByTag("a").get(0)).text();
                    String objectCount = cols.get(1).text();
                    String shallowHeap = cols.get(2).text();
                    String retainedHeap = cols.get(3).text();
                    if (className.contains("Total: ")) { //skip last row
                        continue;
                    }
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + Entities.escape(MScraperUtil.trim(className)) + "</td>")
                            .append("<td>" + objectCount + "</td>")
                            .append("<td>" + MScraperUtil.smartBytes(shallowHeap) + "</td>")
                            .append("<td>" + MScraperUtil.smartBytes(retainedHeap) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            builder.append("</table>");
            return builder.toString();
        } catch (Exception e) {
        }
        return NO_DATA;
    }

    /**
     * Finds the first h5 whose text is exactly THREAD_STACK, then scans its siblings in document
     * order for the first whose first div holds a pre. That pre's text, escaped, follows a
     * heading; every other outcome gives NO_DATA.
     */
    private static String scrapeThreadStacktrace(Document doc) {
        try {
            if (doc == null) {
                return NO_DATA;
            }
            Elements h5Elements = doc.getElementsByTag("h5");
            if (h5Elements == null || h5Elements.size() == 0) {
                return NO_DATA;
            }
            Element threadStackElement = null;
            for (Element element : h5Elements) {
                if (element.text().equals(THREAD_STACK)) {
                    threadStackElement = element;
                    break;
                }
            }
            if (threadStackElement == null) {
                return NO_DATA;
            }
            // siblingElements excludes the h5 itself but includes siblings both before and after
            // it, all in document order.
            Elements elements = threadStackElement.siblingElements();
            Element stackTrace = null;
            for (Element element : elements) {
                // getElementsByTag includes the sibling itself, so a sibling that is a div is its
                // own first div; only that first div is searched for a pre.
                Elements divElements = element.getElementsByTag("div");
                if (divElements == null || divElements.size() <= 0) {
                    continue;
                }
                Elements preElements = divElements.get(0).getElementsByTag("pre");
                if (preElements != null && preElements.size() > 0) {
                    stackTrace = preElements.get(0);
                    break;
                }
            }
            if (stackTrace != null) {
                return "<h3>Thread holding suspect object</h3>" + Entities.escape(stackTrace.text());
            }
        } catch (Exception e) {
            s_logger.error("Failed to extrac thread's stack trace :" + ExceptionUtil.getDetails(e));
        }
        return NO_DATA;
    }

    /**
     * Turns each body row of the first table.result into an HTML row with the class name, a
     * progress bar for its retained heap share, the retained size and the object count. Only row
     * markup is stored; the enclosing table comes from elsewhere.
     */
    protected static void scrapeClassHistogram(String mDirPath, ReportResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.ClassHistogram.filePath());
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + MPage.ClassHistogram);
                return;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);
            Element table = doc.select("table.result").first();
            StringBuilder builder = new StringBuilder();
            Element tableBody = table.getElementsByTag("tbody").get(0);
            List<Element> rows = tableBody.getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String className = (cols.get(0).getElementsByTag("a").get(0)).text();
                    String objectCount = cols.get(1).text();
                    String shallowHeap = cols.get(2).text();
                    String retainedHeap = cols.get(3).text();
                    if (className.contains("Total: ")) { //skip last row
                        continue;
                    }
                    // Converted once, then both percentage helpers take the converted value and
                    // totalCount, so the numeric aria value and the text width come from the same
                    // inputs.
                    String retainedHeapSmartBytes = MScraperUtil.smartBytes(retainedHeap);
                    double percentage = MScraperUtil.computePercentage(retainedHeapSmartBytes, response.heapStatsResponse.totalCount);
                    // percentageText is used as the CSS width, the tooltip and the visible label
                    // of the bar.
                    String percentageText = MScraperUtil.prettyPercent(retainedHeapSmartBytes, response.heapStatsResponse.totalCount);
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + Entities.escape(MScraperUtil.trim(className)) + "</td>")
                            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\">"
                                    + "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">"
                                    + percentageText
                                    + "</div>"
                                    + "</div></td>")
                            .append("<td>" + retainedHeapSmartBytes + "</td>")
                            .append("<td>" + objectCount + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    // The failed row is logged with its HTML and skipped; the other rows still
                    // render.
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            // Set only after the loop, so an outer failure leaves the previous value in place.
            response.largeClassesResponse.buildLargeClasses = builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to scrape class Histogram page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Reads the first div whose id ends with exp10 and builds two outputs from its rows: HTML rows
     * with a progress bar, and a chart data string of object literals.
     */
    protected static void scrapeBiggestObjects(String mDirPath, ReportResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.BiggestObjects.filePath());
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + MPage.BiggestObjects);
                return;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);
            // The $= selector matches on id suffix, so any div whose id ends in exp10 qualifies
            // and the first one in the document is used.
            Element table = doc.select("div[id$=exp10]").first();
            StringBuilder builder = new StringBuilder();
            StringBuilder builderJSON = new StringBuilder();
            Element tableBody = table.getElementsByTag("tbody").get(0);
            List<Element> rows = tableBody.getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String className = (cols.get(0).getElementsByTag("a").get(0)).text();
                    String shallowHeap = cols.get(1).text();
                    String retainedHeap = cols.get(2).text();
                    if (className.contains("Total: ")) { //skip last row
                        continue;
                    }
                    String retainedHeapSmartBytes = MScraperUtil.smartBytes(retainedHeap);
                    double percentage = MScraperUtil.computePercentage(retainedHeapSmartBytes, response.heapStatsResponse.totalCount);
                    String percentageText = MScraperUtil.prettyPercent(retainedHeapSmartBytes, response.heapStatsResponse.totalCount);
                    // Each row appends {y:<percentage>, indexLabelFontSize: 12, label: "<class>
                    // <size> (<percent>)"}, with a comma and space after every entry, the last
                    // included. The replaceAll turns each backslash into two, so a name such as
                    // a\b is written as a\\b inside the quoted label.
                    builderJSON.append("{y:").append(percentage).append(", indexLabelFontSize: ").append(12).append(", label: \"").append(MScraperUtil.trim(className).replaceAll("\\\\", "\\\\\\\\")).append(" ").append(MScraperUtil.smartBytes(retainedHeap)).append(" (").append(percentageText).append(")").append("\"}, ");
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + Entities.escape(MScraperUtil.trim(className)) + "</td>")
                            .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\">"
                                    + "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">"
                                    + percentageText
                                    + "</div>"
                                    + "</div></td>")
                            .append("<td>" + MScraperUtil.smartBytes(retainedHeap) + "</td>")
                            .append("</tr>");

                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            // Both outputs are assigned together after the loop, so an outer failure sets neither.
            response.largeObjectsResponse.largeObjects = builder.toString();
            response.largeObjectsResponse.largeObjectsJSON = builderJSON.toString();
        } catch (Exception e) {
            s_logger.error("Failed to scrape biggestObejcts page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Reads name/value rows from the first div whose id ends with exp4, masks each value with
     * TextUtil.getMaskData using its property name, and stores escaped rows in the response.
     */
    protected static void scrapeSystemProperties(String mDirPath, ReportResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.SystemProperties.filePath());
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + MPage.SystemProperties);
                return;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);
            Element table = doc.select("div[id$=exp4]").first();
            StringBuilder builder = new StringBuilder();
            Element tableBody = table.getElementsByTag("tbody").get(0);
            List<Element> rows = tableBody.getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    List<Element> cols = row.getElementsByTag("td");
                    String propertyName = cols.get(0).text();
                    String propertyValue = cols.get(1).text();
                    // Rows whose name StringUtil.isValid rejects are skipped before any masking.
                    if (!StringUtil.isValid(propertyName)) {
                        continue;
                    }
                    // Masking happens before escaping, so the rendered cell holds the escaped
                    // masked value.
                    propertyValue = TextUtil.getMaskData(propertyName, propertyValue);
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + Entities.escape(propertyName) + "</td>")
                            .append("<td>" + Entities.escape(propertyValue) + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            response.ee.systemProperties = builder.toString();
            // Set even when no row was rendered; it stays unset only when the page is missing or
            // the outer steps fail.
            response.ee.isSystemPropertiesDetected = Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to scrape biggestObejcts page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Renders one row per thread from the first table.result, counts the rendered threads, and
     * builds a link to the full thread report that carries the request parameters. The count goes
     * to both responses.
     */
    protected static void scrapeThreads(String mDirPath, HttpServletRequest request, ReportResponse response, HeapHeroJSONResponse apiResponse) {
        try {
            File pagePath = new File(mDirPath + MPage.ThreadsOverview.filePath());
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + MPage.ThreadsOverview);
                return;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);
            Element table = doc.select("table.result").first();
            int threadCount = 0;
            StringBuilder builder = new StringBuilder(THREAD_TABLE_HEADER);
            Element tableBody = table.getElementsByTag("tbody").get(0);
            List<Element> rows = tableBody.getElementsByTag("tr");
            for (Element row : rows) {
                try {
                    /**
                     *
                     <table class="result" cellpadding="0" cellspacing="0" border="0" width="100%">
                     <thead>
                     <tr bgcolor="#C0C0C0">
                     <th width="5%">Step 1</th>
                     <th width="34%">Step 2</th>
                     <th width="59%">Step 3</th>
                     <th width="1%"><a href='#details' target='_self' class='column'><img src='ico/match_about.gif' border='0' align='top' valign='middle'/></a></th>
                     <th width="1%"><a href='#csv' target='_self' class='column'><img src='ico/csvfile.gif' border='0' align='top' valign='middle'/></a></th>
                     </tr>
                     </thead>
                     <tbody>
                     <tr class="item">
                     <td>34d10</td>
                     <td>Low Memory Detector</td>
                     <td>java.lang.Thread @ 0x7ff720000</td>
                     <td id="c1" viz="ov">
                     <div id="exp1" class="inspectah" style="display:none; max-height:90%; overflow:auto;">
                     <div id="c4">
                     <p><b>Thread Overview</b></p>
                     <p>Name: &nbsp;Low Memory Detector</p>
                     <p>Id: &nbsp;13</p>
                     <p>Is Daemon: &nbsp;true</p>
                     </div>
                     </div>
                     </td>
                     <td id="c1-csv" viz="csv" width="1%">
                     <div id="exp1-csv" style="display:none; max-height:90%; overflow:auto;">
                     <pre></pre>

                     </div>
                     </td>
                     </tr>
                     <tr class="item">

                     */
                    List<Element> cols = row.getElementsByTag("td");
                    // Cells are read by position: 0 is checked for the total marker, 1 gives the
                    // name, 3 the retained heap and 5 the daemon flag; cells 2 and 4 are read but
                    // not rendered.
                    String stackFrame = cols.get(0).text();
                    String threadName = cols.get(1).text();
                    String threadDescription = cols.get(2).text();
                    String retainedHeap = cols.get(3).text();
                    String retainedHeapPercent = cols.get(4).text();
                    String isDaemon = cols.get(5).text();
                    // The total row is skipped before threadCount is incremented, so it is never
                    // counted.
                    if (stackFrame.contains("Total: ")) { //skip last row
                        continue;
                    }
                    // Only rows that got this far are counted, so a row that threw while its cells
                    // were read adds nothing to the count.
                    threadCount++;
                    builder.append("<tr class=\"item\">")
                            .append("<td>" + Entities.escape(threadName) + "</td>")
                            .append("<td>" + MScraperUtil.smartBytes(retainedHeap) + "</td>")
                            .append("<td>" + isDaemon + "</td>")
                            .append("</tr>");
                } catch (Exception e) {
                    s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
                }
            }
            builder.append("</table>");
            String url = "heap-report-thread.jsp?reportType=matReport" + ReportURL.ycParam(request);
            // The template's href names the page without parameters; the replace below swaps that
            // single occurrence for the full url.
            String reportURLContent = "<i class=\"fas fa-code-branch orange fa-3x\"></i></i>&nbsp;To view all threads stacktrace <a href=\"heap-report-thread.jsp\"" + "target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";
            // String.replace does not rescan its own output, so the page name inside url is not
            // replaced again: href="heap-report-thread.jsp" becomes
            // href="heap-report-thread.jsp?reportType=matReport" followed by the ycParam text.
            reportURLContent = reportURLContent.replace("heap-report-thread.jsp", url);
            response.ee.threadReportContent = reportURLContent;
            // Stored as text in the web response and as an int in the API response.
            response.heapStatsResponse.threadCount = String.valueOf(threadCount);
            response.ee.isThreadDumpAvailable = Boolean.TRUE;
            response.ee.htmlThreadDump = builder.toString();
            if (apiResponse != null) {
                apiResponse.setThreadCount(threadCount);
            }
        } catch (Exception e) {
            s_logger.error("Failed to scrape scrapeThreads page: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * <div id="exp5" class="inspectah" style="display:none; max-height:90%; overflow:auto;">
     * <div id="c2">
     * <h2>By Class Loader: </h2>
     * <br/>
     * <h2><a href="./by_class_loader/bootstrap/index.html">bootstrap</a></h2>
     * <h2><a href="./by_class_loader/platform/index.html">platform</a></h2>
     * <h2><a href="./by_class_loader/system/index.html">system</a></h2>
     * <h2><a href="./by_class_loader/&#60;NoClassLoader&#62;/index.html">&lt;NoClassLoader&gt;</a></h2>
     */
    public static void scrapeInefficiencies(String dirPath, HttpServletRequest request, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        // Visits each h2 of the index page and hands its first link, a class-loader page path
        // relative to dirPath, to scrapeInefficienciesByClassLoader, in document order.
        try {
            File pagePath = new File(dirPath + MPage.TopComponentIndex.filePath());
            if (pagePath.exists() == false) {
                s_logger.error("Unable to read " + MPage.TopComponentIndex);
                return;
            }
            Document doc = Jsoup.parse(pagePath, UTF_8);
            Elements h2Elements = doc.getElementsByTag("h2");
            for (Element h2Element : h2Elements) {
                Elements links = h2Element.select("a[href]");
                // The link is resolved by joining it to dirPath with File.separator in the called
                // method.
                String clPage = (links.get(0)).attr("href");
                scrapeInefficienciesByClassLoader(dirPath, clPage, request, webResponse, apiResponse);
            }
        } catch (Exception e) {
            s_logger.error("Failed to scrapeInefficiencies: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Looks for h4 headings containing "Duplicate Strings" or "Finalizer Statistics" and follows
     * the link in the element after each one. Because the downstream scrapers return early once
     * their flag is set, the first class-loader page with enough rows supplies the data.
     */
    public static void scrapeInefficienciesByClassLoader(String dirPath, String clPage, HttpServletRequest request, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        try {
            File clPagePath = new File(dirPath + File.separator + clPage);
            if (clPagePath.exists() == false) {
                s_logger.error("Unable to read " + clPagePath);
                return;
            }
            Document doc = Jsoup.parse(clPagePath, UTF_8);
            Elements h4Elements = doc.getElementsByTag("h4");
            for (Element h4Element : h4Elements) {
                String section = h4Element.text();
                if (section.contains("Duplicate Strings")) {
                    // Any exception while extracting or scraping ends this page's h4 loop in the
                    // catch below; later class-loader pages are still tried by the caller.
                    String duplicateStringPage = extractMemWastedPageLink(h4Element);

                    scrapeDuplicateStrings(dirPath, duplicateStringPage, request, webResponse, apiResponse);
                } else if (section.contains("Finalizer Statistics")) {
                    String finalizerPage = extractMemWastedPageLink(h4Element);

                    scrapeFinalizerObjects(dirPath, finalizerPage, request, webResponse, apiResponse);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to scrapeInefficienciesByClassLoader: " + clPage + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Takes the first anchor in the element right after the heading and removes every "..", so
     * "../dups/index.html" becomes "/dups/index.html", which callers then join to dirPath. A
     * heading with no next element or no anchor throws here, and the caller catches it.
     */
    public static String extractMemWastedPageLink(Element h4Element) {
        Element divElement = h4Element.nextElementSibling();
        Elements links = divElement.getElementsByTag("a");
        String duplicateStringPage = (links.get(0)).attr("href");
        return duplicateStringPage.replaceAll("\\.\\.", "");
    }

    /**
     * Returns at once if an earlier class-loader page already supplied duplicate strings.
     * Otherwise the first result table needs more than two body rows before the overhead and the
     * histogram are scraped.
     */
    public static void scrapeDuplicateStrings(String dirPath, String duplicateStringPage, HttpServletRequest request, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        try {
            if (webResponse.dStrings.isDetected) {
                return;
            }
            File dsPagePath = new File(dirPath + File.separator + duplicateStringPage);
            if (dsPagePath.exists() == false) {
                s_logger.error("Unable to read " + dsPagePath);
                return;
            }
            Document doc = Jsoup.parse(dsPagePath, UTF_8);
            Element table = doc.select("table.result").first(); //select the first table.
            List<Element> rows = (table.getElementsByTag("tbody").get(0)).getElementsByTag("tr");
            // Two or fewer rows leave isDetected false, so the next class-loader page can still
            // supply the data.
            if (rows == null || rows.size() <= 2) {
                //Duplicate string is only present for rows.size() >=3
                return;
            }
            // Set before the sub-scrapes, so later pages are skipped even if the overhead or
            // histogram parsing then fails.
            webResponse.dStrings.isDetected = Boolean.TRUE;
            scrapeDuplicateStringsBytes(doc, webResponse, apiResponse);
            scrapeDuplicateStringsHistogram(rows, webResponse, apiResponse);

        } catch (Exception e) {
            s_logger.error("Failed to scrapeInefficienciesByClassLoader: " + duplicateStringPage + ", " + ExceptionUtil.getDetails(e));
        }

    }

    /**
     * Length of the marker text, 14 characters, passed together with it to ParserUtil.plough.
     */
    public static final int TOTAL_SIZE_IS_LEN = "Total size is ".length();

    /**
     * Passed as the last argument to ParserUtil.plough when the size is pulled from the summary
     * text.
     */
    public static final String SPACE = " ";

    /**
     * Jsoup's Elements.select includes the matched elements themselves, so get(0) is the div with
     * id exp11 and the text is its first paragraph. That text goes to the String overload; any
     * failure there is logged here.
     */
    public static void scrapeDuplicateStringsBytes(Document doc, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        try {
            Elements divs = doc.select("div[id=exp11]");
            String text = ((divs.select("div").get(0)).select("p").get(0)).text();
            scrapeDuplicateStringsBytes(text, webResponse);
        } catch (Exception e) {
            s_logger.error("Failed to scrapeDuplicateStringsBytes: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Pulls the size text after the marker with ParserUtil.plough, converts it with smartBytes and
     * stores overhead as "<size> (<percent>)". Nothing here is caught, so failures reach the
     * caller.
     */
    public static void scrapeDuplicateStringsBytes(String text, ReportResponse webResponse) {
        String bytesText = ParserUtil.plough(text, "Total size is ", TOTAL_SIZE_IS_LEN, SPACE);
        String smartBytes = MScraperUtil.smartBytes(bytesText);
        double percentage = MScraperUtil.computePercentage(smartBytes, webResponse.heapStatsResponse.totalCount);
        String percentageText = MScraperUtil.prettyPercent(smartBytes, webResponse.heapStatsResponse.totalCount);
        webResponse.dStrings.overhead = smartBytes + " (" + percentageText + ")";
    }

    /**
     * Builds the same "<size> (<percent>)" text as the overhead above, but returns "n/a" instead
     * of throwing when conversion fails.
     */
    public static String printableOverhead(String bytesText, ReportResponse webResponse) {
        try {
            String smartBytes = MScraperUtil.smartBytes(bytesText);
            double percentage = MScraperUtil.computePercentage(smartBytes, webResponse.heapStatsResponse.totalCount);
            String percentageText = MScraperUtil.prettyPercent(smartBytes, webResponse.heapStatsResponse.totalCount);
            return smartBytes + " (" + percentageText + ")";
        } catch (Exception e) {
            s_logger.error("Failed to compute printableOverhead, " + ExceptionUtil.getDetails(e));
        }
        return "n/a";
    }

    /**
     * Renders each duplicate string with a bar for its retained share, its retained size and its
     * count; retained heap is read from cell 4, not cell 3. The total row supplies
     * dStrings.totalCount instead of a rendered row.
     */
    public static void scrapeDuplicateStringsHistogram(List<Element> rows, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        StringBuilder builder = new StringBuilder();
        for (Element row : rows) {
            try {
                List<Element> cols = row.getElementsByTag("td");
                // ownText drops the text of nested elements, so only the cell's direct text is
                // taken as the string value.
                String actualString = cols.get(0).ownText();
                String objectCount = cols.get(1).text();
                String shallowHeap = cols.get(2).text();
                String retainedHeap = cols.get(4).text();
                // Checked with text() rather than ownText(), so the marker is found even when it
                // sits in a child element; this check runs before the validity check.
                if (cols.get(0).text().contains("Total: ")) { //skip last row
                    webResponse.dStrings.totalCount = objectCount;
                    continue;
                }
                // Rows whose direct text StringUtil.isValid rejects are skipped after the total
                // check.
                if (!StringUtil.isValid(actualString)) {
                    continue;
                }
                String retainedHeapSmartBytes = MScraperUtil.smartBytes(retainedHeap);
                double percentage = MScraperUtil.computePercentage(retainedHeapSmartBytes, webResponse.heapStatsResponse.totalCount);
                String percentageText = MScraperUtil.prettyPercent(retainedHeapSmartBytes, webResponse.heapStatsResponse.totalCount);
                builder.append("<tr class=\"item\">")
                        .append("<td>" + Entities.escape(MScraperUtil.trim(actualString)) + "</td>")
                        .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\">"
                                + "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">"
                                + percentageText
                                + "</div>"
                                + "</div></td>")
                        .append("<td>" + retainedHeapSmartBytes + "</td>")
                        .append("<td>" + objectCount + "</td>")
                        .append("</tr>");
            } catch (Exception e) {
                s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
            }
        }
        // Set even if every row was skipped or failed, which leaves an empty histogram.
        webResponse.dStrings.isHistogram = Boolean.TRUE;
        webResponse.dStrings.histogram = builder.toString();
    }

    /**
     * Mirrors scrapeDuplicateStrings, with finalizationResponse.isHistogram as the flag that stops
     * later class-loader pages once one has supplied data.
     */
    public static void scrapeFinalizerObjects(String dirPath, String finalizerPage, HttpServletRequest request, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        try {
            if (webResponse.finalizationResponse.isHistogram) {
                return;
            }
            File dsPagePath = new File(dirPath + File.separator + finalizerPage);
            if (dsPagePath.exists() == false) {
                s_logger.error("Unable to read " + dsPagePath);
                return;
            }
            Document doc = Jsoup.parse(dsPagePath, UTF_8);
            Element table = doc.select("table.result").first(); //select the first table.
            List<Element> rows = (table.getElementsByTag("tbody").get(0)).getElementsByTag("tr");
            // Two or fewer body rows leave the flag false so another class-loader page can be
            // tried.
            if (rows == null || rows.size() <= 2) {
                //Finalizer objects are only present for rows.size() >=3
                return;
            }
            // Set before scraping, and set again by scrapeFinalizerHistogram, so a failure inside
            // it still blocks later pages.
            webResponse.finalizationResponse.isHistogram = Boolean.TRUE;
            scrapeFinalizerHistogram(rows, webResponse, apiResponse);
        } catch (Exception e) {
            s_logger.error("Failed to scrapeInefficienciesByClassLoader: " + finalizerPage + ", " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Renders finalizer rows by shallow heap (cell 2) rather than retained heap. Unlike the
     * duplicate-string histogram, the validity check runs before the total check, and the total
     * row also sets the overhead.
     */
    public static void scrapeFinalizerHistogram(List<Element> rows, ReportResponse webResponse, HeapHeroJSONResponse apiResponse) {
        StringBuilder builder = new StringBuilder();
        for (Element row : rows) {
            try {
                List<Element> cols = row.getElementsByTag("td");
                String actualString = cols.get(0).text();
                String objectCount = cols.get(1).text();
                String shallowHeap = cols.get(2).text();
                if (!StringUtil.isValid(actualString)) {
                    continue;
                }
                if (cols.get(0).text().contains("Total: ")) { //skip last row
                    webResponse.finalizationResponse.totalCount = objectCount;
                    // printableOverhead returns "n/a" on failure, so the total row records its
                    // count even when the size can't be converted.
                    webResponse.finalizationResponse.overhead = printableOverhead(shallowHeap, webResponse);
                    continue;
                }
                // The label is passed through ParserUtil.ploughFromStart with " All " and then "
                // First ", in that order, before trimming and escaping.
                actualString = ParserUtil.ploughFromStart(actualString, " All ");
                actualString = ParserUtil.ploughFromStart(actualString, " First ");
                String shallowHeapSmartBytes = MScraperUtil.smartBytes(shallowHeap);
                // The percentage is the shallow size over heapStatsResponse.totalCount, as set by
                // scrapeOverview.
                double percentage = MScraperUtil.computePercentage(shallowHeapSmartBytes, webResponse.heapStatsResponse.totalCount);
                String percentageText = MScraperUtil.prettyPercent(shallowHeapSmartBytes, webResponse.heapStatsResponse.totalCount);
                builder.append("<tr class=\"item\">")
                        .append("<td>" + Entities.escape(MScraperUtil.trim(actualString)) + "</td>")
                        .append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\">"
                                + "<div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" + percentage + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:" + percentageText + "\" title=\"" + percentageText + "\">"
                                + percentageText
                                + "</div>"
                                + "</div></td>")
                        .append("<td>" + shallowHeapSmartBytes + "</td>")
                        .append("<td>" + objectCount + "</td>")
                        .append("</tr>");
            } catch (Exception e) {
                s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e) + ", row" + row);
            }
        }

        // Set even when no row was rendered, so this page counts as found once it passed the
        // row-count check.
        webResponse.finalizationResponse.isHistogram = Boolean.TRUE;
        webResponse.finalizationResponse.histogram = builder.toString();
    }
}
