package fntd.core.output;

/**
 * Message a worker publishes to its property change listener. The type is a bit field:
 * 1 = set the message text, 0x20 = show the progress bar, 0x40 = hide the progress bar.
 */
public class FNTDworkerPublish {

	final int type;
	final String message;

	public FNTDworkerPublish(int type) {
		this(type, "");
	}

	public FNTDworkerPublish(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
