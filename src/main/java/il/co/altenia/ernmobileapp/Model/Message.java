/*
 * Holds one push message, filled either through the full constructor or by parseMessage from a
 * JSON object with fixed key names, and formats it as a three-line text in toString.
 */
package il.co.altenia.ernmobileapp.Model;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {


	private int pushMessageId;
	private boolean isOpened;
	private boolean isNewMessage;
	private String message;
	private String dateOfMessage;
	private String readDate;

	public Message() {
	}
	
	public Message(int pushMessageId, boolean isOpened, boolean isNewMessage,
				   String message, String dateOfMessage, String readDate) {
		super();
		this.pushMessageId = pushMessageId;
		this.isOpened = isOpened;
		this.isNewMessage = isNewMessage;
		this.message = message;
		this.dateOfMessage = dateOfMessage;
		this.readDate = readDate;
	}


	public String getReadDate() {
		return readDate;
	}

	public void setReadDate(String readDate) {
		this.readDate = readDate;
	}

	public int getPushMessageId() {
		return pushMessageId;
	}


	public void setPushMessageId(int pushMessageId) {
		this.pushMessageId = pushMessageId;
	}

	public boolean isOpened() {
		return isOpened;
	}

	public void setOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean isNewMessage() {
		return isNewMessage;
	}

	public void setNewMessage(boolean isNewMessage) {
		this.isNewMessage = isNewMessage;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDateOfMessage() {
		return dateOfMessage;
	}

	public void setDateOfMessage(String dateOfMessage) {
		this.dateOfMessage = dateOfMessage;
	}

	@Override
	public String toString() {
		String state;
		// Depends only on isOpened, which parseMessage never sets, so parsed messages show
		// "Closed".
		if (this.isOpened())
			state="Opened";
		else
			state="Closed";
		return "The Message is: " + message + "\nDate: " + dateOfMessage + "\nState: " + state;
	}

	/**
	 * Reads id, entry date, content and read date in that order; isOpened and isNewMessage are
	 * never set here and stay false.
	 */
	public static Message parseMessage(JSONObject jsonobject) {
		Message message = new Message();
		try {
			message.setPushMessageId(jsonobject.getInt("Push_Message_Id"));
			message.setDateOfMessage(jsonobject.getString("Sys_Entry_Date"));
			message.setMessage(jsonobject.getString("Message_Content"));
			message.setReadDate(jsonobject.getString("Read_Date"));


		} catch (JSONException e) {
			// The stack trace is printed and the partly filled message is still returned, so a
			// missing or mistyped key leaves that field and every later one at null or 0, and the
			// caller cannot tell this from a full parse.
			e.printStackTrace();
		}
		return message;
	}

}
