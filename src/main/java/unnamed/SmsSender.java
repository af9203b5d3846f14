package unnamed;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import javax.microedition.io.Connector;

/**
 * Sends one text message on a new thread so the caller does not wait. Both callbacks run on that
 * thread.
 */
public final class SmsSender implements Runnable {
	private String address;
	private String text;
	private Callback onSuccess;
	private Callback onFailure;

	private SmsSender(String text, String address, Callback onSuccess, Callback onFailure) {
		this.text = text;
		this.address = address;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	private void start() {
		(new Thread(this)).start();
	}

	public final void run() {
		String url = (new StringBuffer()).append("sms://").append(this.address).toString();
		MessageConnection conn = null;

		try {
			conn = (MessageConnection)Connector.open(url);
			TextMessage msg = (TextMessage)conn.newMessage("text");
		    msg.setAddress(url);
		    msg.setPayloadText(this.text);
		    conn.send(msg);

		    if (this.onSuccess != null) {
		    	this.onSuccess.invoke();
		    }
		} catch (Throwable e) {
			// Any Throwable lands here, including one thrown by onSuccess, and then onFailure
			// runs.
			e.printStackTrace();
			if (this.onFailure != null) {
				this.onFailure.invoke();
			}
		} finally {
			// The connection is closed whether or not sending worked. A failure to close is only
			// logged.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	public static void send(String text, String address, Callback onSuccess, Callback onFailure) {
		(new SmsSender(text, address, onSuccess, onFailure)).start();
	}
}
