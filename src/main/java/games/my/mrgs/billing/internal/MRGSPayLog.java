/*
 * Static log calls turn their arguments into one text line, echo it to the debug log and append it
 * to the single shared instance. sendToServer copies and clears the lines under the same lock, so
 * each line lands in exactly one report, and then queues a payLog request through
 * MRGSTransferManager.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * The billing log: keeps the lines of the payment steps and sends them, with the failure's reason, to
 * the server (action "payLog") when a purchase fails.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSPayLog {
	private static final MRGSPayLog INSTANCE = new MRGSPayLog();

	private final MRGSList lines = new MRGSList();

	private MRGSPayLog() {
	}

	public static MRGSPayLog instance() {
		return INSTANCE;
	}

	public static void log(String method, String message) {
		log(method, message, null);
	}

	public static void log(String method, String message, @Nullable MRGSBillingProduct product) {
		// E.g. log("buy", "started", a product with SKU gold) gives "buy: started [gold]"; without
		// a product the bracket part is left off.
		String line = method + ": " + message + (product != null ? " [" + product.getSku() + "]" : "");
		MRGSLog.d("PayLog " + line);
		synchronized (INSTANCE.lines) {
			INSTANCE.lines.add(line);
		}
	}

	/**
	 * Sends the kept lines and starts a new log.
	 */
	public void sendToServer(String reason) {
		MRGSMap post = new MRGSMap("reason", reason);
		synchronized (lines) {
			MRGSList log = new MRGSList();
			log.addAll(lines);
			post.put("log", log);
			lines.clear();
		}
		// No SEND_NOW is set, so the transfer manager holds this request in its buffer before
		// sending. A report is still queued when no lines were kept.
		MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "payLog"));
		request.put("POST", post);
		request.put("SENDING_PARAMS", new MRGSMap());
		MRGSTransferManager.addToSendingBuffer(request);
	}
}
