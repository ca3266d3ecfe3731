/*
 * Routes runtime-permission checks and requests either to a pluggable handler or to the support
 * library. Without a handler, a request may first show an explanation dialog and then starts a
 * proxy activity. Its callback is kept in a static map keyed by request code until
 * onRequestPermissionsResult delivers the result.
 */
package co.midalor.sdk.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveUniversalActivity;

import java.util.HashMap;

public class RavePermissionManager {

	public interface PermissionHandler {
		void requestPermission(Activity activity, String permission, String explanation, PermissionRequestCallback callback);
		void requestPermission(Activity activity, String permission, PermissionRequestCallback callback);
		boolean shouldShowRequestPermissionRationale(Activity activity, String permission);
		boolean checkPermission(Context context, String permission);
	}

	public interface PermissionRequestCallback {
		void onRequestCompleted(String[] permissions, int[] grantResults);
	}

	private static final int MAX_REQ_CODE = 0xff;
	
	/**
	 * When set, every check and request in this class is delegated to it and the default behavior
	 * below is skipped.
	 */
	public static PermissionHandler permissionHandler;
	private static int reqCode;
	/**
	 * Maps request codes to callbacks waiting for a result, shared by all callers through static
	 * state.
	 */
	private static HashMap<Integer, PermissionRequestCallback> callbackMap = new HashMap<>();
	
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		if(permissionHandler != null) {
			return permissionHandler.shouldShowRequestPermissionRationale(activity, permission);
		}
		return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
	}
	
	public static boolean checkPermission(Context context, String permission) {

		if(permissionHandler != null) {
			return permissionHandler.checkPermission(context, permission);
		}
		return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
	}

	public static void requestPermission(final Activity activity, final String permission, String explanation, final PermissionRequestCallback callback) {
		if(permissionHandler != null) {
			permissionHandler.requestPermission(activity, permission, explanation, callback);
			return;
		}
		// The explanation dialog appears only when an explanation is given and the platform says a
		// rationale should be shown; otherwise the request goes straight to the proxy.
		if(explanation != null) {
			if(shouldShowRequestPermissionRationale(activity, permission)) {
				// The explanation and the button labels are looked up as keys through
				// RaveAssetsContext.
				CharSequence explanationStr = RaveAssetsContext.getInstance().getString(activity, explanation);
				CharSequence okStr = RaveAssetsContext.getInstance().getString(activity, "Ok");
				CharSequence cancelStr = RaveAssetsContext.getInstance().getString(activity, "Cancel");
				new AlertDialog.Builder(activity)
					.setMessage(explanationStr)
					.setPositiveButton(okStr, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestPermission(activity, permission, callback);
						}
					})
					.setNegativeButton(cancelStr, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining reports the permission as denied without asking the
							// system.
							if(callback != null) {
								callback.onRequestCompleted(new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
							}
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the dialog, for example with the back button, counts as
							// declining.
							if(callback != null) {
								callback.onRequestCompleted(new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
							}
						}
					})
					.create()
					.show();
				return;
			}
		}

		requestPermission(activity, permission, callback);

	}

	public static void requestPermission(Activity activity, String permission, PermissionRequestCallback callback) {
		if(permissionHandler != null) {
			permissionHandler.requestPermission(activity, permission, callback);
			return;
		}

		// Codes count up from zero, and any value above MAX_REQ_CODE (255) is replaced by 0, so
		// the code passed on stays within 0 to 255.
		int reqCodeLocal = reqCode++;
		if (reqCodeLocal > MAX_REQ_CODE) {
			reqCodeLocal = 0;
		}
		
		// The callback is stored before the activity starts so that it is present when the result
		// arrives; a null callback is stored too and later yields nothing.
		callbackMap.put(reqCodeLocal, callback);
		Intent intent = new Intent(activity, RaveUniversalActivity.class);
		intent.putExtra("co.midalor.sdk.RaveUniversalActivity.IsProxy", true);
		intent.putExtra("co.midalor.sdk.RaveUniversalActivity.ProxiedPermissionRequest", permission);
		intent.putExtra("co.midalor.sdk.RaveUniversalActivity.RequestCode", reqCodeLocal);
		// RaveUniversalActivity is started with extras marking it as a proxy and carrying the
		// permission and the request code.
		activity.startActivity(intent);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// remove ensures each stored callback runs at most once; an unknown code finds nothing and
		// is ignored.
		PermissionRequestCallback callback = callbackMap.remove(Integer.valueOf(requestCode));
		if(callback != null) {
			callback.onRequestCompleted(permissions, grantResults);
		}
	}
}
