/*
 * Shared chat history that keeps at most 80 messages, dropping the oldest when full or when free
 * memory after a garbage collection is 1024 bytes or less.
 */
package unnamed;

import pica.Pica;

public final class MessageHistory extends PagedList {

    public MessageHistory() {
		super(Pica.height);
		
		initialize();
    }

	public final void addMessage(Message msg) {
		try {
			System.gc();
			
			long memory = Runtime.getRuntime().freeMemory();
			
			Message m;
			
			// drop the oldest message when the history is full or memory is low
			if (Pica.history.size() >= 80 || 
				memory <= 1024) {
				m = (Message) Pica.history.getItem(0);

				if (m != null) {
					// A dropped message of kind 0 is marked 2 first, then set to -1 before
					// removal.
					markSent(m);
					m.kind = -1;

					removeItem(m);
				}
			}

			synchronized (this) {
				addItem(msg);
			}
		} catch (Exception e) {
		}
	}
	
	private void initialize() {
		clear();
	}

	public final void markDelivered(Message msg) {
		markSent(msg);
	}
	
	private static void markSent(Message msg) {
		if (msg.kind == 0) {
			msg.kind = 2;
		}
	}
	
	public final Message getMessage(int index) {
		return (Message) getItem(index);
	}
}
