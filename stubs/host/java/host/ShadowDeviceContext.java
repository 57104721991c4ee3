// The host's part of a device: Robolectric turns down every implicit service intent, while a device
// turns them down only for apps that target Android 5 or later, and BFG targets 4.4 (its C2DM
// registration starts one). This shadow of ContextImpl keeps Robolectric's and follows the device.
package host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowDeviceContext extends ShadowContextImpl
{
	@Override
	@Implementation
	protected void validateServiceIntent(Intent service)
	{
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}
}
