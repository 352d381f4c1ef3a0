// Stand-in for the host's API: the team server that loads this plug-in is not rebuilt here.
// Only the members that the project's code and the other stand-ins call.
package com.ibm.team.interop.service.managers.workitem;

import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One note of a notes log. A log holds its notes one after another, each a header line
 * "==== user date ====" (the date may be left out) followed by its text lines. Notes match by
 * their text, line endings aside.
 */
public class SimpleNoteEntry {

    private static final Pattern HEADER = Pattern.compile("==== (\\S+)(?: (\\S+))? ===="); //$NON-NLS-1$

    private String user;

    private final String date;

    private final String text;

    public SimpleNoteEntry(String user, String date, String text) {
        this.user = user;
        this.date = date;
        this.text = text;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    public String toString(boolean withDate) {
        return "==== " + user + (withDate && date != null ? " " + date : "") + " ====\n" + text + "\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    /** The notes of a log; null gives an empty list. */
    public static ArrayList<SimpleNoteEntry> parseContents(String contents) {
        ArrayList<SimpleNoteEntry> notes = new ArrayList<SimpleNoteEntry>();
        if (contents == null) {
            return notes;
        }
        String[] lines = contents.split("\r\n|\r|\n", -1); //$NON-NLS-1$
        int end = lines.length;
        if (end > 0 && lines[end - 1].length() == 0) {
            end--; // the log's last line ending
        }
        String user = null;
        String date = null;
        List<String> textLines = null;
        for (int i = 0; i < end; i++) {
            Matcher header = HEADER.matcher(lines[i]);
            if (header.matches()) {
                if (textLines != null) {
                    notes.add(new SimpleNoteEntry(user, date, String.join("\n", textLines))); //$NON-NLS-1$
                }
                user = header.group(1);
                date = header.group(2);
                textLines = new ArrayList<String>();
            } else if (textLines != null) {
                textLines.add(lines[i]);
            }
        }
        if (textLines != null) {
            notes.add(new SimpleNoteEntry(user, date, String.join("\n", textLines))); //$NON-NLS-1$
        }
        return notes;
    }

    /** Indents by one space each line of a note's text that would read as a header. */
    public static String transformEmbeddedCQComent(String text) {
        String[] lines = text.split("\n", -1); //$NON-NLS-1$
        for (int i = 0; i < lines.length; i++) {
            if (HEADER.matcher(lines[i].replace("\r", "")).matches()) { //$NON-NLS-1$ //$NON-NLS-2$
                lines[i] = " " + lines[i]; //$NON-NLS-1$
            }
        }
        return String.join("\n", lines); //$NON-NLS-1$
    }

    public static SimpleNoteEntry findMatchingText(List<SimpleNoteEntry> notes, String text, IJPIMappingService mappingService) {
        if (notes != null) {
            for (SimpleNoteEntry each : notes) {
                if (MultiLineStringHelper.equals(each.getText(), text)) {
                    return each;
                }
            }
        }
        return null;
    }

    public static boolean contains(List<SimpleNoteEntry> notes, SimpleNoteEntry note, IJPIMappingService mappingService) {
        return findMatchingText(notes, note.getText(), mappingService) != null;
    }

    /** The notes of the new log that the current log does not hold. */
    public static List<SimpleNoteEntry> notInList(String newLog, String currentLog, IJPIMappingService mappingService) {
        List<SimpleNoteEntry> currentNotes = parseContents(currentLog);
        List<SimpleNoteEntry> result = new ArrayList<SimpleNoteEntry>();
        for (SimpleNoteEntry each : parseContents(newLog)) {
            if (!contains(currentNotes, each, mappingService)) {
                result.add(each);
            }
        }
        return result;
    }

    /** Two logs are equal when they hold notes of the same texts in the same order. */
    public static Boolean equals(Object log1, Object log2, IJPIMappingService mappingService) {
        List<SimpleNoteEntry> notes1 = parseContents(log1 == null ? null : log1.toString());
        List<SimpleNoteEntry> notes2 = parseContents(log2 == null ? null : log2.toString());
        if (notes1.size() != notes2.size()) {
            return Boolean.FALSE;
        }
        for (int i = 0; i < notes1.size(); i++) {
            if (!MultiLineStringHelper.equals(notes1.get(i).getText(), notes2.get(i).getText())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }
}
