/*
 * A Swing file-chooser filter that shows directories and files whose extension matches the one
 * given at construction, ignoring case. A "*" extension lets every file through. The constructor
 * adds a pattern list to the description the chooser displays, and the type code is stored only so
 * callers can read it back.
 */
package app.widgets;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {
    private String[] extensions;
    private String description;
    private short typeCode;

    public ExtensionFileFilter(String extension, String description, short typeCode) {
        // Always a one-entry array, but the description loop is written for any count; for example
        // extension "txt" with description "Text" gives "Text (*.txt)".
        this.extensions = new String[]{extension};
        int length = this.extensions.length;
        if (length > 0) {
            String str = new StringBuffer().append(description).append(" (")
                            .toString();
            for (int i = 0; i < length; i++) {
                str = new StringBuffer()
                                .append(str).append("*.")
                                .append(this.extensions[i]).toString();
                // "; " goes only between entries, never after the last one.
                if (i < length - 1) {
                    str = new StringBuffer().append(str)
                                    .append("; ").toString();
                }
            }

            description = new StringBuffer().append(str).append(")")
                            .toString();
        }
        this.description = description;
        this.typeCode = typeCode;
    }

    /**
     * Directories always pass so the user can move through folders; a null file is rejected.
     */
    public final boolean accept(File file) {
        return file != null && (file.isDirectory()
                        ? true : this.matchesExtension(this.getFileExtension(file)));
    }

    public final String getDescription() {
        return this.description;
    }

    public final String getExtension(int index) {
        return new StringBuffer().append(".")
                        .append(this.extensions[index]).toString();
    }

    /**
     * Returns null when the name has no dot, starts with its only dot (".profile") or ends in a
     * dot ("a."); "Archive.TAR" gives "tar".
     */
    private String getFileExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        return index <= 0 || index >= name.length() - 1 ? null :
                        name.substring(index + 1).toLowerCase();
    }

    public final int getExtensionCount() {
        return this.extensions.length;
    }

    public final short getTypeCode() {
        return this.typeCode;
    }

    // "*" matches any file, even one without an extension.
    private boolean matchesExtension(String string) {
        boolean match = string != null;
        for (int i = 0; i < this.extensions.length; i++) {
            String extension = this.extensions[i];
            if (extension.equals("*")) {
                return true;
            }
            // The null check comes after the "*" test, so a name without an extension can still
            // match "*" but nothing else.
            if (match && extension.equalsIgnoreCase(string)) {
                return true;
            }
        }

        return false;
    }
}
