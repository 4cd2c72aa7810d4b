/*
 * Exposes three methods to page scripts through the WebView's JavaScript interface; each one logs,
 * wraps its arguments and forwards them to the listener given at construction. The script that
 * calls these methods is read once from a raw resource and cached in a static field by
 * getInterceptHeader.
 */
package welbemex.kurogo.webview;

import android.util.Log;
import android.webkit.JavascriptInterface;

import welbemex.kurogo.AppResources;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.dialog.TextStreamUtils;

/**
 * making Javascript interface exposable
 */
public class JavascriptBridge {

	public interface BridgeListener {
		void onAjaxRequest(AjaxRequest ajaxRequest);

		void onFormSubmit(FormSubmit formSubmit);

		void onLinkClick(String href);
	}

	/**
	 * What the page's interceptor script sends for a form submission, in this order: the form's
	 * action, its fields as a JSON object, its HTTP method and its encoding type.
	 */
	public static class FormSubmit {

		private String url, formData, method, encType;

		public FormSubmit(String url, String formData, String method, String encType) {
			super();
			this.url = url;
			this.formData = formData;
			this.method = method;
			this.encType = encType;
		}

		public String getUrl() {
			return url;
		}

		public String getFormData() {
			return formData;
		}

		public String getMethod() {
			return method;
		}

		public String getEncType() {
			return encType;
		}

	}

	/**
	 * Carries the request URL and data, though only the URL has a getter.
	 */
	public static class AjaxRequest {
		private String url, data;

		public AjaxRequest(String url, String data) {
			super();
			this.url = url;
			this.data = data;
		}

		public String getUrl() {
			return url;
		}
	}

	public static final String TAG = JavascriptBridge.class.getSimpleName();
	private BridgeListener listener;
	/**
	 * Interceptor script, loaded on first request and kept for the life of the process.
	 */
	private static String interceptHeader = null;

	public JavascriptBridge(BridgeListener listener) {
		super();
		this.listener = listener;
	}

	public static String getInterceptHeader(){
		if(interceptHeader == null){
		interceptHeader = TextStreamUtils.readStreamWithCharset(
				KurogoApplication.getInstance().getResources().openRawResource(AppResources.RawIds.post_interceptor), "");
		}
		return interceptHeader;
	}

	@JavascriptInterface
	public void customAjax(String url, String data) {
		Log.d(TAG, "Ajax submit: " + url + " " + data);
		// This runs on the WebView's JavaScript thread, so a listener doing UI work must switch to
		// the main thread itself.
		listener.onAjaxRequest(new AjaxRequest(url, data));
	}

	@JavascriptInterface
	public void customSubmit(String url, String formData, String method, String encType) {
		Log.d(TAG, "Form submit:" + method + ", " + encType);

		listener.onFormSubmit(new FormSubmit(url, formData, method, encType));

	}

	@JavascriptInterface
	public void customLinkClick(String href) {
		Log.d(TAG, "Link click: " + href);

		listener.onLinkClick(href);

	}

}
