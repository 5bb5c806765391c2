package telvezo.app.usbcamera;

import android.content.Context;

/** Lets tests in other packages give CameraController the context its messages are shown with. */
public class CameraControllerAccess {
	public static void setContext(Context context) {
		CameraController.getInstance().setContext(context);
	}
}
