/*
 * Drives the CSP service end to end as a hand-run tool, with no assertions, only printed output.
 * Setup has to come first: the framework's bind target, the device properties and the Wi-Fi
 * network are all in place before the service is built. Start-up and the idle looper then let
 * registration reach the printing stub. Only after that does the request go in, through the
 * binder, under the framework's uid. The started-service queue is read last, so it holds every
 * intent the request produced.
 */
package com.symbol.mxmf.csp.dhcpoptionmgr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.symbol.mxmf.IMxFrameworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The framework's part and the device's, under Robolectric: starts the service, answers its
 * registration, binds and sends the request file. Run it as
 * mvn -B test -Dtest=FrameworkExample -Drequest=FILE -Ddevice=FILE
 * where the device file holds system properties as key=value lines.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkExample {
	/**
	 * This uid is mapped to the framework's package name just before binding. A caller under any
	 * other package name gets an unauthorized reply, as the guard test in the service test shows.
	 */
	private static final int FRAMEWORK_UID = 10001;

	@Test
	public void run() throws Exception {
		Application application = RuntimeEnvironment.getApplication();

		// The framework prints each registration request it receives and answers with it.
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"),
				new IMxFrameworkService.Stub() {
					public String processXML(String request) {
						System.out.println("Registration request: " + request);
						return request;
					}

					public String processXmlRequest(String request, Map extra) {
						return processXML(request);
					}
				});

		// The device: its system properties, and Wi-Fi connected.
		Properties device = new Properties();
		// The path comes from -Ddevice. Without that flag, System.getProperty gives null and
		// FileReader throws NullPointerException before anything runs.
		try (FileReader reader = new FileReader(System.getProperty("device"))) {
			device.load(reader);
		}
		// Every key in the file overrides the matching system property. This runs before the
		// service is built, so the service sees the file's values from the start.
		for (String key : device.stringPropertyNames()) {
			ShadowSystemProperties.override(key, device.getProperty(key));
		}
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is made the active network, so a current-values query reads the wlan0 properties
		// rather than eth0.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		MxDhcpOptionMgrCSPService service =
				Robolectric.buildService(MxDhcpOptionMgrCSPService.class).create().startCommand(0, 1).get();
		// Idling runs the work the start posted on the main looper: the bind to the framework and
		// the registration, which the stub above prints.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowBinder.setCallingUid(FRAMEWORK_UID);
		shadowOf(application.getPackageManager()).setNameForUid(FRAMEWORK_UID, "com.symbol.mxmf");
		IMxFrameworkService binder = IMxFrameworkService.Stub.asInterface(service.onBind(new Intent()));
		// The request file is read whole and decoded as UTF-8.
		String request = new String(Files.readAllBytes(Paths.get(System.getProperty("request"))), "UTF-8");
		System.out.println("Reply: " + binder.processXmlRequest(request, null));

		// This drains every service start recorded since the test began; getNextStartedService
		// gives null once the queue is empty.
		for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
			if ("com.symbol.dhcpoption".equals(intent.getComponent().getPackageName())) {
				Bundle options = intent.getBundleExtra("OptionValue");
				// Copying the keys into a TreeSet prints them in sorted order, so runs compare
				// line by line.
				for (String key : new TreeSet<String>(options.keySet())) {
					System.out.println("OptionValue " + key + "=" + options.getString(key));
				}
			}
		}
	}
}
