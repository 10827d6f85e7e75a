/*
 * A small recursive XML reader that turns one reply string into a tree of elements. Only the root
 * keeps the parsing state: source and pos form one cursor. Each nested element is created with the
 * private constructor and filled by the root's parse, which moves that cursor past it. Attribute
 * values and text are unescaped as they are stored. Callers then navigate the tree with getChild,
 * getChildText and getAttribute.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a gateway reply: its name, attributes, text and child elements. Built from the
 * whole reply, it is the outer <jabber> element; values are unescaped as Utils.escapeXml escapes
 * them.
 */
public final class ServerResponse {
    /**
     * Both default to empty, so a parsed element never holds null for its name or text.
     */
    public String name = "";
    public String text = "";
    /**
     * Keys are attribute names as written. Only the root sets source and pos; child elements leave
     * them unset.
     */
    public Hashtable attributes = new Hashtable();
    public Vector children = new Vector();

    private String source;
    private int pos;

    public ServerResponse(String reply) {
        source = reply;
        pos = 0;
        parse(this);
    }

    private ServerResponse() {
    }

    public final String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    /**
     * The first child element with the given name, or null.
     */
    public final ServerResponse getChild(String childName) {
        for (int i = 0; i < children.size(); i++) {
            ServerResponse child = (ServerResponse) children.elementAt(i);
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The text of the named child, or null when there is no such child.
     */
    public final String getChildText(String childName) {
        ServerResponse child = getChild(childName);
        return child == null ? null : child.text;
    }

    private void parse(ServerResponse element) {
        pos = source.indexOf('<', pos);
        // skip an XML declaration
        while (source.startsWith("<?", pos)) {
            // Skips to the first '<' after the declaration's closing "?>", and loops in case
            // several declarations follow.
            pos = source.indexOf('<', source.indexOf("?>", pos));
        }
        pos++;
        int end = pos;
        // The name runs up to whitespace, '/' or '>': for <item jid='a'/> the name is "item".
        while (" \t\r\n/>".indexOf(source.charAt(end)) < 0) {
            end++;
        }
        element.name = source.substring(pos, end);
        pos = end;
        while (true) {
            // Skips spaces and control characters between attributes.
            while (source.charAt(pos) <= ' ') {
                pos++;
            }
            char c = source.charAt(pos);
            // A '/' here marks a self-closing tag. The element keeps empty text and no children,
            // and the cursor moves past its '>'.
            if (c == '/') {
                pos = source.indexOf('>', pos) + 1;
                return;
            }
            if (c == '>') {
                pos++;
                break;
            }
            // The value is delimited by the character right after '=', so both quote styles work.
            // For jid='a' the key is "jid" and the value "a". The key is trimmed, but the value
            // must start at once after '='.
            int equals = source.indexOf('=', pos);
            char quote = source.charAt(equals + 1);
            int close = source.indexOf(quote, equals + 2);
            element.attributes.put(source.substring(pos, equals).trim(), unescape(source.substring(equals + 2, close)));
            pos = close + 1;
        }
        StringBuffer content = new StringBuffer();
        while (true) {
            // The text segments between children are joined, so an element's text is all its
            // direct text with the child elements cut out.
            int next = source.indexOf('<', pos);
            content.append(source.substring(pos, next));
            pos = next;
            // Any closing tag ends this element; its name is not compared with the opening tag.
            if (source.startsWith("</", pos)) {
                pos = source.indexOf('>', pos) + 1;
                break;
            }
            ServerResponse child = new ServerResponse();
            parse(child);
            element.children.addElement(child);
        }
        element.text = unescape(content.toString());
    }

    /**
     * Replaces the five named entities and copies every other character as written. For example,
     * "&lt;b&gt;" becomes "<b>", while "&nbsp;" stays unchanged.
     */
    private static String unescape(String s) {
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semicolon = s.indexOf(';', i);
            if (c == '&' && semicolon > i) {
                String entity = s.substring(i + 1, semicolon);
                if (entity.equals("lt")) {
                    c = '<';
                } else if (entity.equals("gt")) {
                    c = '>';
                } else if (entity.equals("amp")) {
                    c = '&';
                } else if (entity.equals("quot")) {
                    c = '"';
                } else if (entity.equals("apos")) {
                    c = '\'';
                } else {
                    // For an unknown entity, semicolon is reset to i, so i does not move. Only the
                    // '&' is copied, and the rest follows as plain characters.
                    semicolon = i;
                }
                // For a known entity, i lands on the ';' and the i++ below steps past it, so the
                // whole entity yields one character.
                i = semicolon;
            }
            buffer.append(c);
            i++;
        }
        return buffer.toString();
    }
}
