/*
 * Drives the DHCP option CSP service through its own binder, the way the framework calls it. setUp
 * puts every test past the service's guards: the caller uid resolves to the framework package, and
 * the support version is 1.0. Each test then sets system properties or the active network, sends
 * one wap-provisioningdoc, and checks the reply XML. It also checks the intents the service
 * started, through Robolectric's record of started services. The registration test alone starts
 * the service and idles the looper; the others only create it and call processXmlRequest.
 */
package com.symbol.mxmf.csp.dhcpoptionmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.symbol.tool.getetv.SymbolSecurityManager;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MxDhcpOptionMgrCSPServiceTest {
	/**
	 * setUp maps this uid to the framework package. The guard test switches to FRAMEWORK_UID + 1
	 * to fail the caller check, then switches back.
	 */
	private static final int FRAMEWORK_UID = 10001;
	/**
	 * Asks for the current values of every option, not for a change. The service answers from
	 * system properties of the active network.
	 */
	private static final String QUERY = "<wap-provisioningdoc><characteristic-query type=\"DhcpOptionMgr\"/></wap-provisioningdoc>";

	private Application application;

	@Before
	public void setUp() {
		application = RuntimeEnvironment.getApplication();
		ShadowBinder.setCallingUid(FRAMEWORK_UID);
		shadowOf(application.getPackageManager()).setNameForUid(FRAMEWORK_UID, "com.symbol.mxmf");
		// 1.0 passes the support check. The guard test shows that an empty value and 0.9 are both
		// rejected.
		ShadowSystemProperties.override("dhcp.optionsupportversion", "1.0");
	}

	/**
	 * The wrapper carries no version attribute, so the DSD version check has nothing to compare.
	 * The guard test adds version 5.1 itself to trip it.
	 */
	private static String dhcpOptionMgr(String inner) {
		return "<wap-provisioningdoc><characteristic type=\"DhcpOptionMgr\">" + inner + "</characteristic></wap-provisioningdoc>";
	}

	// Binds as the framework does and sends the request through the service's binder.
	private String send(String request) throws Exception {
		// Each call builds a new service with create() only, not startCommand, so no registration
		// runs. The binder's asInterface hands back the service's own object, so processXmlRequest
		// is a direct call on the test thread, and the calling uid is whatever ShadowBinder holds
		// at that moment.
		MxDhcpOptionMgrCSPService service = Robolectric.buildService(MxDhcpOptionMgrCSPService.class).create().get();
		return IMxFrameworkService.Stub.asInterface(service.onBind(new Intent())).processXmlRequest(request, null);
	}

	private void connect(int type) {
		ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type clears the active network to null, which the no-network test relies on.
		shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void registersWithFrameworkThenUnbindsAndStops() {
		// Each registration request the service sends to the framework is collected here.
		final List<String> received = new ArrayList<String>();
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName("com.symbol.mxmf", "com.symbol.mxmf.MxFrameworkService"),
				new IMxFrameworkService.Stub() {
					public String processXML(String request) {
						received.add(request);
						return request;
					}

					public String processXmlRequest(String request, Map extra) {
						return processXML(request);
					}
				});

		ServiceController<MxDhcpOptionMgrCSPService> controller =
				Robolectric.buildService(MxDhcpOptionMgrCSPService.class).create().startCommand(0, 1);
		// Without this idle, the bind and the registration call queued on the main looper would
		// not have run, and received would be empty.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, received.size());
		XmlDoc registration = new XmlDoc(received.get(0));
		// The ETV parm must equal the token that getETV computes from this exact key string. The
		// service therefore has to ask for its token with the same key.
		assertEquals(new SymbolSecurityManager().getETV("PRIVATE_KEY_PLACEHOLDER"),
				XmlHelper.getParmValue(registration, "CspMgr", "ETV"));
		assertEquals("/data/local/tmp/DhcpOptionMgr.dsd", XmlHelper.getParmValue(registration, "DsdFile"));
		// After registering, the service must have unbound from the framework exactly once and
		// stopped itself.
		assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void setOptionsStartsDhcpOptionServiceAndEchoesRequest() throws Exception {
		String reply = send(dhcpOptionMgr(
				"<characteristic type=\"HostName\"><parm name=\"HostNameState\" value=\"1\"/><parm name=\"HostNameValue\" value=\"scanner-7\"/></characteristic>"
				+ "<characteristic type=\"NTPServer\"><parm name=\"NTPServerState\" value=\"2\"/></characteristic>"));

		// Both characteristics go out in one start of DhcpOptionService; the assertNull below
		// shows there is no second intent.
		Intent intent = shadowOf(application).getNextStartedService();
		assertEquals(new ComponentName("com.symbol.dhcpoption", "com.symbol.dhcpoption.DhcpOptionService"), intent.getComponent());
		Bundle options = intent.getBundleExtra("OptionValue");
		assertEquals("1", options.getString("HostNameState"));
		assertEquals("scanner-7", options.getString("HostNameValue"));
		// The request's NTPServerState reaches the bundle as NtpServerState, while the HostName
		// keys keep their spelling.
		assertEquals("2", options.getString("NtpServerState"));
		assertNull(shadowOf(application).getNextStartedService());
		XmlDoc doc = new XmlDoc(reply);
		// The reply echoes the request, stamped with DSD version 5.0 and free of any error
		// element.
		assertEquals("5.0", XmlHelper.getDSDVersion(doc, "DhcpOptionMgr"));
		assertEquals("scanner-7", XmlHelper.getParmValue(doc, "HostName", "HostNameValue"));
		assertFalse(reply, reply.contains("error"));
	}

	@Test
	public void badInputRepliesWithErrorAndStartsNothing() throws Exception {
		// Each pair is the inner XML and the exact desc expected. Traced cases: HostNameColour is
		// an unknown parm name. BootFile state 3 gives "Param value Unsupported". A parm without a
		// value attribute gives ERR_UNKNOWN, unlike the empty value, which gives "is null". A
		// hostname of 92 characters is one over the 91 allowed. Gateway is an unsupported
		// characteristic. A parm placed directly in DhcpOptionMgr is unsupported too.
		String[][] cases = {
				{"<characteristic type=\"HostName\"><parm name=\"HostNameColour\" value=\"1\"/></characteristic>", "Param type is not supported"},
				{"<characteristic type=\"BootFile\"><parm name=\"BootFileState\" value=\"3\"/></characteristic>", "Param value " + XmlDoc.ERR_UNSUPPORTED},
				{"<characteristic type=\"UserClass\"><parm name=\"UserClassValue\" value=\"\"/></characteristic>", "Param value is null"},
				{"<characteristic type=\"HostName\"><parm name=\"HostNameState\"/><parm name=\"HostNameValue\" value=\"scanner-7\"/></characteristic>", XmlDoc.ERR_UNKNOWN},
				{"<characteristic type=\"HostName\"><parm name=\"HostNameValue\" value=\"scanner 7\"/></characteristic>", "Hostname should not contain space"},
				{"<characteristic type=\"HostName\"><parm name=\"HostNameValue\" value=\".scanner\"/></characteristic>", "Hostname should not start with '.'"},
				{"<characteristic type=\"HostName\"><parm name=\"HostNameValue\" value=\"" + "s".repeat(92) + "\"/></characteristic>", "Value should not exceed 91 characters"},
				{"<characteristic type=\"Gateway\"><parm name=\"GatewayState\" value=\"1\"/></characteristic>", XmlDoc.ERR_UNSUPPORTED},
				{"<parm name=\"HostNameState\" value=\"1\"/>", XmlDoc.ERR_UNSUPPORTED},
		};
		for (String[] c : cases) {
			String reply = send(dhcpOptionMgr(c[0]));
			// The "-error" check matches either a characteristic-error or a parm-error, and the
			// desc must match exactly.
			assertTrue(reply, reply.contains("-error") && reply.contains("desc=\"" + c[1] + "\""));
			// The started-service queue is shared across the loop, so a start from any earlier
			// case would also fail here.
			assertNull(c[0], shadowOf(application).getNextStartedService());
		}
	}

	@Test
	public void versionQueryRepliesPackageVersionName() throws Exception {
		// The parm-query for Version comes back as a parm with value 1.0. A query for an unknown
		// name is refused with its own desc.
		XmlDoc reply = new XmlDoc(send(dhcpOptionMgr("<parm-query name=\"Version\"/>")));
		assertEquals("1.0", XmlHelper.getParmValue(reply, "DhcpOptionMgr", "Version"));

		String unknown = send(dhcpOptionMgr("<parm-query name=\"Colour\"/>"));
		assertTrue(unknown, unknown.contains("desc=\"Param query is not supported\""));
	}

	@Test
	public void currentValuesQueryReadsActiveNetworkProperties() throws Exception {
		// With this enabled list, the reply gives state 1 for HostName and DomainSearch, and state
		// 2 for NTPServer, which is not enabled.
		ShadowSystemProperties.override("persist.service.dhcp.enabledopt", "12,119");
		ShadowSystemProperties.override("net.hostname", "scanner-7");
		// Only lists 1 and 3 are set. The reply joins the set ones with a comma,
		// a.example,b.example, and skips the missing 2.
		ShadowSystemProperties.override("dhcp.wlan0.domainsearchlist1", "a.example");
		ShadowSystemProperties.override("dhcp.wlan0.domainsearchlist3", "b.example");
		ShadowSystemProperties.override("dhcp.wlan0.dns1", "192.0.2.53");
		// The mask exists only for eth0, so it is absent while Wi-Fi is active and appears once
		// Ethernet is connected below.
		ShadowSystemProperties.override("dhcp.eth0.mask", "255.255.255.0");
		connect(ConnectivityManager.TYPE_WIFI);

		String reply = send(QUERY);
		XmlDoc doc = new XmlDoc(reply);
		assertEquals("1", XmlHelper.getParmValue(doc, "HostName", "HostNameState"));
		assertEquals("scanner-7", XmlHelper.getParmValue(doc, "HostName", "HostNameValue"));
		assertEquals("2", XmlHelper.getParmValue(doc, "NTPServer", "NTPServerState"));
		// An NTP value with no property comes back as an empty string rather than being left out.
		assertEquals("", XmlHelper.getParmValue(doc, "NTPServer", "NTPServerValue"));
		assertEquals("1", XmlHelper.getParmValue(doc, "DomainSearch", "DomainSearchState"));
		assertEquals("a.example,b.example", XmlHelper.getParmValue(doc, "DomainSearch", "DomainSearchValue"));
		assertEquals("192.0.2.53", XmlHelper.getParmValue(doc, "DomainNameServer", "DomainNameServerValue"));
		// the Ethernet mask is not the Wi-Fi one, and unset read-only values are left out
		assertFalse(reply, reply.contains("SubnetMask"));

		connect(ConnectivityManager.TYPE_ETHERNET);
		assertEquals("255.255.255.0", XmlHelper.getParmValue(new XmlDoc(send(QUERY)), "SubnetMask", "SubnetMaskValue"));
	}

	@Test
	public void currentValuesQueryWithoutNetworkRepliesError() throws Exception {
		// With no active network, the current-values query fails as a whole rather than returning
		// partial data.
		connect(-1);
		String reply = send(QUERY);
		assertTrue(reply, reply.contains("desc=\"No active network to query data\""));
	}

	@Test
	public void requestGuardsRejectCallerDsdAndDevice() throws Exception {
		String request = dhcpOptionMgr("<characteristic type=\"NTPServer\"><parm name=\"NTPServerState\" value=\"1\"/></characteristic>");

		// The other uid resolves to a different package, so the request is refused. The uid is
		// reset at once so the later checks pass the caller guard.
		ShadowBinder.setCallingUid(FRAMEWORK_UID + 1);
		shadowOf(application.getPackageManager()).setNameForUid(FRAMEWORK_UID + 1, "com.example.other");
		assertTrue(send(request).contains("desc=\"Caller is Unauthorized\""));
		ShadowBinder.setCallingUid(FRAMEWORK_UID);

		// Version 5.1 is above the supported 5.0 and is rejected.
		String newerDsd = send(request.replace("type=\"DhcpOptionMgr\"", "type=\"DhcpOptionMgr\" version=\"5.1\""));
		assertTrue(newerDsd, newerDsd.contains("desc=\"The DSD version is higher than current supported DSD 5.0\""));

		// Both an empty and a lower support version count as the framework not being supported.
		for (String support : new String[] {"", "0.9"}) {
			ShadowSystemProperties.override("dhcp.optionsupportversion", support);
			assertTrue(support, send(request).contains("desc=\"Dhcp Framework is not supported\""));
		}
		// None of the rejected requests started DhcpOptionService.
		assertNull(shadowOf(application).getNextStartedService());
	}
}
