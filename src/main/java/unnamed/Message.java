package unnamed;

import java.util.Date;

public final class Message extends ListItem {
	
/**
	 * Creates a new Message
	 */
	public Message(String header, String text, byte type) {
		// Null header and text become empty strings so later code never sees null.
		this.author = header == null ? "" : header;
		this.body = text == null ? "" : encodeSmileys(text);
		this.kind = type;
		this.timestamp = new Date();
	}

	/**
	 * Scans through the text and replaces all occurrences of known smiley
	 * expressions with a replacement sequence which will be drawn in their
	 * place.
	 * 
	 * Replacement sequence is <$%&@>: followed by a number of the emotion, as
	 * defined by the SmileyPicker.smileyIndexes array.
	 */
	private static String encodeSmileys(String text) {
		int i = 0;
		String seq;
		int len;
		String orig;
		// Aliases are replaced in array order, so an earlier alias that overlaps a later one takes
		// its characters first.
		for (int e = 0; e < SmileyPicker.smileyAliases.length; e++) {
			i = 0;
			len = SmileyPicker.smileyAliases[e].length();
			orig = SmileyPicker.smileyAliases[e];
			while (i <= text.length() - len) {
				seq = text.substring(i, i + len);
				if (seq.equals(orig)) {
					/* got one, replace with <$%&@>:x and skip */
					text = text.substring(0, i)
							+ "<$%&@>:" + SmileyPicker.smileyIndexes[e]
							+ text.substring(i + len);
					// Skips the 7-character marker; the loop then moves on past the index digit,
					// so an inserted marker is not scanned again.
					i += 7;
				} else {
					i++;
				}
			}
		}

		return text;
	}
	

    public String body;
    public String author;
    public byte kind;
    public Date timestamp;

}
