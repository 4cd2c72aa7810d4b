package welbemex.kurogo.webview;

import android.webkit.JavascriptInterface;

/**
 * 
 * An instance of this class can respond to calls triggered by scripts.
 * This is used when we need to read some value from script; the script
 * passes the value to onValue, which hands it to the listener once.
 *
 */
public class JsValueReceiver {
	
    public static final String TAG = JsValueReceiver.class.getSimpleName();

	public interface ValueListener {
		void onResult(String value);
	}
	
	private ValueListener valueListener;
		
	private final String key;

	private final KgouiWebView webView;

	public JsValueReceiver(KgouiWebView webView,
			String key) {
		super();
		this.webView = webView;
		this.key = key;
	}
	
	public void setValueListener(ValueListener valueListener) {
		this.valueListener = valueListener;
	}

	@JavascriptInterface
	public void onValue(String value) {
		
		// The listener is cleared after the first value, so later calls from script are ignored
		// until a listener is set again.
		if (this.valueListener != null) {
			
			this.valueListener.onResult(value);
			this.valueListener = null;

		}
				
	}
	
}
