/*
 * Holds at most one pending message for MainCanvas's modal box: addMessage fills an empty slot,
 * isEmpty and toString read slot 0, and clear empties it.
 */
package unnamed;

public class MessageBox {
	 private final byte slotCount = 1;
	 private final byte baseWidth = 10;
	 private int width = 0;
	 private String[] messages;

	 public MessageBox() {
		  this.messages = new String[slotCount];
	 }

	 /**
	  * While the slot is occupied, new messages are ignored. Width is set only when zero, as 10
	  * plus the length, so "abc" gives 13.
	  */
	 public void addMessage(String message) {
		  for(int i = 0; i < slotCount; ++i) {
				if (this.messages[i] == null) {
					 if (this.width == 0) {
						  this.width = baseWidth + message.length();
					 }

					 if (i > 0 && message.equals(this.messages[i - 1])) {
						  return;
					 }

					 this.messages[i] = message;
					 return;
				}
		  }

	 }

	 public boolean isEmpty() {
		  return this.messages[0] == null;
	 }

	 public String toString() {
		  return this.messages[0];
	 }

	 public void resetWidth() {
		  this.width = 0;
	 }

	 public void clear() {
		  for(int i = 0; i < slotCount; ++i) {
				this.messages[i] = null;
		  }

		  this.width = 0;
	 }
}
