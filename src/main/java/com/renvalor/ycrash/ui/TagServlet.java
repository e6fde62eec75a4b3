/*
 * Saves user-entered tags into the report's notes file and returns HTML for the updated tag list.
 * doProcess normalises the tags with formatTags, writes them into the RCA storage directory
 * through writeTagsToNotes, reads them back with StoreMan.readNotes, and renders them with
 * buildHTMLTags. Called with isReportPage false, buildHTMLTags renders nothing for empty tags and
 * omits the Edit button. Tag text is escaped before it goes into HTML or into an inline JavaScript
 * string.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(TagServlet.class);

    private static final String TAGS = "tags";
    /**
     * Seed text for a notes file created from scratch. It is joined with the tags line into one
     * list element that contains newlines.
     */
    public static final String DEFAULT_ERRORS = "gcError=0 \ntdError=0 \nheapError=0 \n";
    /**
     * Placeholder shown on the report page when there are no tags, with a button that opens the
     * add-tags modal.
     */
    public static final String NO_TAGS = "<h3>none</h3> <a href=\"#add-tags\" class=\"btn btn-green m-l-10\" rel=\"modal:open\">Add</a>";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    /**
     * Any failure is logged and the response is left without a body. The tags are read back from
     * storage rather than echoed, so the returned HTML shows what was saved.
     */
    public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String tags = request.getParameter(TAGS);

            String storagePath = StoreMan.computeStorageDir(request, Workflow.RCA).toString();
            String notesFilePath = StoreMan.buildFilePath(storagePath, YCrashDataType.NOTES.fileName());

            boolean isTagsStored = writeTagsToNotes(tags, notesFilePath);
            response.setContentType("application/text");
            if (isTagsStored) {
                Notes notes = StoreMan.readNotes(storagePath);
                response.getWriter().write(buildHTMLTags(notes.getTags(), true));
            } else {
                response.getWriter().write("Failed to store tags");
            }
        } catch (Exception e) {
            s_logger.error("Failed to add the tags to MetaData.txt: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Rewrites the notes file. It appends a tags line if none exists, and otherwise replaces every
     * line that contains "tags" with the new one. Returns true whenever it finishes without an
     * exception.
     */
    public static boolean writeTagsToNotes(String tags, String notesFilePath) {
        tags = formatTags(tags);
        if (StoreMan.doesFileExist(notesFilePath)) {
            List<String> notesFileContent = StoreMan.read(notesFilePath);
            ListIterator<String> iterator = notesFileContent.listIterator();

            boolean isContainTags = isNotesContainTags(notesFileContent);

            if (!isContainTags) {
                notesFileContent.add("tags="+tags);
            } else {
                while (iterator.hasNext()) {
                    String metaData = iterator.next();
                    if (metaData.contains("tags")) {
                        // After remove, add inserts the new line at the same position and moves
                        // the cursor past it, so the loop does not visit it again.
                        iterator.remove();
                        iterator.add("tags="+tags);
                    }
                }
            }
            StoreMan.create(notesFilePath, notesFileContent);
        } else {
            // With no existing file, the new file holds the default error counters followed by the
            // tags line.
            StoreMan.create(notesFilePath, Arrays.asList(DEFAULT_ERRORS + "tags=" + tags));
        }
        return true;
    }

    /**
     * Matches a line that contains "tags" anywhere, not only one starting with "tags=".
     * writeTagsToNotes uses the same substring test when it replaces lines.
     */
    public static boolean isNotesContainTags(List<String> notesFileContent) {
        for(String notes : notesFileContent) {
            if(notes.contains("tags")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns input separated by ; and , into one comma-separated string. Examples: "a;b,c" splits
     * on ; into "a" and "b,c", then on , to give "a,b,c". "a;b" becomes "a,b". "a,b" and "a" are
     * returned unchanged. Null or invalid input returns an empty string.
     */
    public static String formatTags(String tags) {
        if (StringUtil.isValid(tags)) {
            String[] allTags = null;
            StringBuilder tagsBuilder = new StringBuilder();
            if (tags.contains(";") && tags.contains(",")) {
                allTags = tags.split(";");
                for (String tag : allTags) {
                    if (tag.contains(",")) {
                        for (String tagss : tag.split(",")) {
                            tagsBuilder.append(tagss+",");
                        }
                    } else {
                        tagsBuilder.append(tag+",");
                    }
                }
                // Drops the trailing comma that was appended after the last tag.
                return tagsBuilder.toString().substring(0, tagsBuilder.length() - 1);
            } else if (tags.contains(";")) {
                allTags = tags.split(";");
            }

            if (tags.contains(",")) {
                return tags;
            } else {
                if (allTags != null) {
                    for (String tag : allTags) {
                        tagsBuilder.append(tag+",");
                    }
                    return tagsBuilder.toString().substring(0, tagsBuilder.length()-1);
                } else {
                    return tags;
                }
            }
        } else {
            return "";
        }
    }

    /**
     * Renders at most the first three tags as links, followed by a "+N more" link that opens the
     * full list. Example: five tags show the first three plus "+2 more", while exactly three tags
     * show all three with no extra link. Off the report page, empty tags return an empty string.
     * On the report page, empty tags show NO_TAGS and non-empty tags get an Edit button. Any
     * exception yields an empty string.
     */
    public static String buildHTMLTags(String tags, boolean isReportPage) {
        try {
            if (!isReportPage && !StringUtil.isValid(tags)) return "";
            StringBuilder builder = new StringBuilder();
            int counter = 0;
            if(tags !=null && !tags.equals("")) {
                String[] allTags = tags.split(",");

                for(String tag : allTags) {
                    builder.append("<a class=\"tag\">"+escapeHtml(tag)+"</a> \n");
                    // counter is 2 while the third tag is handled, which is when the more-link is
                    // added if tags remain.
                    if(counter > 1 && allTags.length-3 != 0) {
                        builder.append("<a href=\"#tags-list-modal\" id=\"tagLink\" rel=\"modal:open\" onclick=\"createTags('"+escapeJsString(tags)+"')\">"+"+"+(allTags.length-3)+" more"+"</a>");
                        break;
                    }
                    counter++;
                }
                if (isReportPage) {
                    builder.append("&nbsp&nbsp<a id=\"editTags\" class=\"btn btn-green\" href=\"#add-tags\" rel=\"modal:open\" data-report-id='"+escapeHtml(tags)+"' onclick=\"setTags('editTags');\">Edit</a> \n");
                }

            } else {
                if (isReportPage) {
                    builder.append(NO_TAGS);
                }
            }
            return builder.toString();
        } catch (Exception e) { }
        return "";
    }

    /**
     * Replaces the five HTML-special characters with entities. It is used for the tag text and for
     * the data-report-id attribute.
     */
    private static String escapeHtml(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
