package com.dormeren.smartms.data.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal iCalendar (RFC 5545) model: components holding properties and child components,
 * written as BEGIN/END blocks and read back from such text.
 */
public class ICalendar {

    public static class FormatException extends Exception {
        private static final long serialVersionUID = 1L;

        public FormatException(String message) {
            super(message);
        }
    }

    public static class Property {
        private final String mName;
        private final String mValue;

        public Property(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getName() {
            return mName;
        }

        public String getValue() {
            return mValue;
        }

        /** Text values escape backslash, semicolon, comma and line breaks. */
        @Override
        public String toString() {
            String value = mValue.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                    .replace("\r\n", "\\n").replace("\n", "\\n");
            return mName + ":" + value;
        }
    }

    public static class Component {
        private final String mName;
        private final Component mParent;
        private final List<Property> mProperties = new ArrayList<Property>();
        private final List<Component> mChildren = new ArrayList<Component>();

        public Component(String name, Component parent) {
            mName = name;
            mParent = parent;
        }

        public String getName() {
            return mName;
        }

        public Component getParent() {
            return mParent;
        }

        public void addProperty(Property property) {
            mProperties.add(property);
        }

        public void addChild(Component child) {
            mChildren.add(child);
        }

        public List<Component> getComponents() {
            return mChildren;
        }

        /** Value of the first property of that name, null if there is none. */
        public String getFirstPropertyValue(String name) {
            for (Property property : mProperties) {
                if (property.getName().equals(name)) {
                    return property.getValue();
                }
            }
            return null;
        }

        /** Properties without a value are left out. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("BEGIN:").append(mName).append("\r\n");
            for (Property property : mProperties) {
                if (property.getValue() != null) {
                    sb.append(property).append("\r\n");
                }
            }
            for (Component child : mChildren) {
                sb.append(child);
            }
            sb.append("END:").append(mName).append("\r\n");
            return sb.toString();
        }
    }

    /**
     * Parses the text of one calendar: folded lines are joined, property parameters (";NAME=...")
     * are dropped and text escapes undone.
     *
     * @return the outermost component
     */
    public static Component parseCalendar(String text) throws FormatException {
        if (text == null) {
            throw new FormatException("No calendar text");
        }
        String unfolded = text.replaceAll("\r?\n[ \t]", "");
        Component root = null;
        Component current = null;
        for (String line : unfolded.split("\r?\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            int colon = line.indexOf(':');
            if (colon < 0) {
                throw new FormatException("Expected NAME:VALUE in \"" + line + "\"");
            }
            String name = line.substring(0, colon);
            int semicolon = name.indexOf(';');
            if (semicolon >= 0) {
                name = name.substring(0, semicolon);
            }
            name = name.trim().toUpperCase();
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN")) {
                Component component = new Component(value.trim(), current);
                if (current == null) {
                    if (root != null) {
                        throw new FormatException("Text after the end of the calendar");
                    }
                    root = component;
                } else {
                    current.addChild(component);
                }
                current = component;
            } else if (name.equals("END")) {
                if (current == null || !current.getName().equals(value.trim())) {
                    throw new FormatException("Unexpected END:" + value);
                }
                current = current.getParent();
            } else {
                if (current == null) {
                    throw new FormatException("Property outside of a component: " + name);
                }
                current.addProperty(new Property(name, unescape(value)));
            }
        }
        if (root == null || current != null) {
            throw new FormatException("Calendar not closed");
        }
        return root;
    }

    private static String unescape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                sb.append(next == 'n' || next == 'N' ? '\n' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
