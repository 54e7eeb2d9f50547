/*
 * Registers a DHCP option configuration handler with a framework service and then serves that
 * framework's XML requests. On creation it reads the registration XML from assets and copies the
 * DSD asset to the path named by the DsdFile parm. Each start binds the framework service. On
 * connection it stamps a fresh ETV into the registration request, sends it, unbinds and stops.
 * Requests arriving through the binder are checked for caller, DSD version and OS support, then
 * handed to a parm, commit and query pipeline. The pipeline's stages pass their status through the
 * shared mResult and mResultStr fields.
 */
package com.symbol.mxmf.csp.dhcpoptionmgr;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.symbol.mxmf.IMxFrameworkService;
import com.symbol.tool.getetv.SymbolSecurityManager;
import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

public class MxDhcpOptionMgrCSPService extends Service {
	private static final String TAG = "MxDhcpOptionMgrCSPService";
	private static boolean DEBUG = true;
	/**
	 * Static so the connection callback can read it; onCreate sets it before any start command can
	 * trigger a bind.
	 */
	private static String smPrivKey = null;

	private static final String CSP_DSD = "DhcpOptionMgr.dsd";
	private static final String REGISTER_CSP = "RegisterCSP.xml";

	/**
	 * Holds the registration template; it stays unchanged so that every connection stamps its ETV
	 * into the same original text.
	 */
	private String mRegisterCSPString = null;

	private static final String MX_FRAMEWORK_PKG = "com.symbol.mxmf";
	private static final String MX_FRAMEWORK_SERVICE_CLS = "com.symbol.mxmf.MxFrameworkService";

	/**
	 * Status passed between pipeline stages: each stage reads what the previous one left, and
	 * processXML resets it to ERROR per request.
	 */
	private int mResult;
	private String mResultStr      = "";

	private IMxFrameworkService               mMxFrameworkService;
	private DhcpMgrCharacteristic             mDhcpMgrCharacteristic;

	@Override
	public void onCreate() {
		super.onCreate();
		// Key handed to SymbolSecurityManager to build the ETV for the registration request
		String sPublicKey = "PRIVATE_KEY_PLACEHOLDER";

		smPrivKey = sPublicKey;

		mRegisterCSPString = getXml(REGISTER_CSP);
		// Only the first CspMgr inner characteristic is consulted for the DSD destination path.
		String[] innerCharStrRegCsp = XmlHelper.getXmlStringForInnerCharacteristics(new XmlDoc(mRegisterCSPString), "CspMgr");
		String sDsdFileNameWithPath = XmlHelper.getParmValue(new XmlDoc(innerCharStrRegCsp[0]), "DsdFile");		
		transferBytes(CSP_DSD, sDsdFileNameWithPath);
	}

	/**
	 * Each line is trimmed and the lines are joined with no separator, so "<a>\n  <b/>" becomes
	 * "<a><b/>"; any exception is printed and null is returned.
	 */
	private String getXml(String fileName) {
		String strOneLine = null;

		StringBuilder strBuilderFromFile = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(getAssets().open(fileName)))) {
			strOneLine = br.readLine();
			while (strOneLine != null) {
				strBuilderFromFile.append(strOneLine.trim());
				strOneLine = br.readLine();
			}
			return strBuilderFromFile.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public void transferBytes(String inputFileName, String sOutputfileName) {

		// Both streams close through try-with-resources even when the copy or the chmod throws,
		// and errors are printed rather than propagated.
		try (InputStream myInput = getAssets().open(inputFileName);
				OutputStream myOutput = new FileOutputStream(sOutputfileName)) {

			byte[] buffer = new byte[1024];
			int length;
			// Copies in chunks of up to 1024 bytes until read reports end of stream with -1.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			// The copied file is made world readable, and writable only by this app.
			Runtime.getRuntime().exec("chmod 644 " + sOutputfileName);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Registration happens in the connection callback, not here, so each start command
		// triggers one bind and one registration attempt.
		bindAidlMxFrameworkService();
		// The system does not recreate the service after killing it unless start intents are still
		// pending.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding clients get the request-processing binder, not the registration path.
		return mDhcpBinder;
	}

	private ServiceConnection mAidlMxFrameworkServiceConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			mMxFrameworkService =
				IMxFrameworkService.Stub.asInterface(service);
			if (mMxFrameworkService != null) {
				if (DEBUG) Log.d(TAG, "onServiceConnected: Mx framework service is connected");
			}

			String returnValueFromFramework = null;
			try {
				XmlDoc xdRegisterCSPString = new XmlDoc(mRegisterCSPString);
				SymbolSecurityManager sm = new SymbolSecurityManager();
				// The ETV is computed on every connection rather than cached.
				String sETV = sm.getETV(smPrivKey);
				// Replaces the ETV parm inside the CspMgr characteristic of a freshly parsed copy
				// of the template.
				XmlDoc xdETV = XmlHelper.changeParmValue(xdRegisterCSPString, "CspMgr", "ETV", sETV);
				String sNewRegisterCSPString = xdETV.toString();
				returnValueFromFramework = mMxFrameworkService.processXmlRequest(sNewRegisterCSPString, null);
			} catch (RemoteException e) { 
			}

			if (DEBUG) Log.d(TAG, "onServiceConnected: received Mx framework response: "
					+ "returnValueFromFramework=" + returnValueFromFramework);

			// Unbinding before stopSelf ends this one-shot connection, so the registration is sent
			// once per bind.
			unbindService(mAidlMxFrameworkServiceConnection);
			if (DEBUG) Log.d(TAG, "onServiceConnected: unbindService");

			stopSelf();
			if (DEBUG) Log.d(TAG, "onServiceConnected: stopSelf");
		}

		public void onServiceDisconnected(ComponentName className) {
			mMxFrameworkService = null;
			if (DEBUG) Log.d(TAG, "onServiceDisconnected");
		}
	};

	private void bindAidlMxFrameworkService() {

		Intent bindServiceIntent = new Intent();
		bindServiceIntent.setComponent(new ComponentName(MX_FRAMEWORK_PKG, MX_FRAMEWORK_SERVICE_CLS));

		// BIND_AUTO_CREATE starts the framework service if it is not running; a false return means
		// no connection callback follows, so neither registration nor stopSelf happens.
		boolean bBind = bindService(bindServiceIntent, mAidlMxFrameworkServiceConnection,
				Context.BIND_AUTO_CREATE);
		if (bBind) {
			if (DEBUG) Log.d(TAG, "bindAidlMxFrameworkService: " + " bindServiceIntent="
					+ bindServiceIntent);
		} else {
			if (DEBUG) Log.e(TAG, "bindAidlMxFrameworkService: bBind=" + bBind);
		}
	}

	private final IMxFrameworkService.Stub mDhcpBinder = new IMxFrameworkService.Stub() {

		@Override
		public String processXML(String request) {
			// Starts as ERROR so that early returns and the query-only path leave ERROR in
			// mResult.
			mResult = DhcpMgrConstants.ERROR;
			String resultXml = "";
			XmlDoc doc = new XmlDoc(request);

			// The checks run in order (caller, DSD version, OS support), and each failure returns
			// an error document without the DSD version stamp added below.
			if (!validateCaller()) {
				resultXml = XmlHelper.createCharErrorDoc(doc,
						"DhcpOptionMgr", "Caller is Unauthorized").toString();
				return resultXml;
			}

			if (!validateDsd(doc)) {
				resultXml = XmlHelper.createCharErrorDoc(doc,
						"DhcpOptionMgr", "The DSD version is higher than current supported DSD 5.0").toString();
				return resultXml;
			}

			if (!validateSupportedOS()) {
				resultXml = XmlHelper.createCharErrorDoc(doc,
						"DhcpOptionMgr", "Dhcp Framework is not supported").toString();
				return resultXml;
			}

			// A new characteristic handler is created per request, so no state carries over from
			// the last request's handler.
			mDhcpMgrCharacteristic = new DhcpMgrCharacteristic(MxDhcpOptionMgrCSPService.this);

			// Only the first normal characteristic is processed; when there is none, the request
			// is treated as a query.
			String[] charType = XmlHelper.getNormalCharacteristicTypes(doc);

			if (charType != null && charType.length > 0) {
				resultXml = processCharType(doc, charType[0]);
			} else {
				resultXml = processCharQueryType(doc);
			}
			// Both the set path and the query path receive the DSD version stamp.
			resultXml = XmlHelper.addOrChangeDSDVersion(new XmlDoc(resultXml),
					"DhcpOptionMgr", DhcpMgrConstants.DSD_VERSION).toString();


			return resultXml;
		}

		@Override
		public String processXmlRequest(String sRequest, Map mapExtra) throws RemoteException {
			// The extra map is ignored.
			return processXML(sRequest);
		}

	};

	private boolean validateDsd(XmlDoc xmlRequestDoc) {
		// A request without a DSD version is accepted; otherwise both versions are compared as
		// floats, so "4.3" passes against "5.0" and "5.1" fails, and a non-numeric version throws
		// NumberFormatException from Float.valueOf.
		String xmlDsdVersion = XmlHelper.getDSDVersion(xmlRequestDoc, "DhcpOptionMgr");

		if (xmlDsdVersion == null) {
			return true;
		}

		if (Float.valueOf(xmlDsdVersion) <= Float.valueOf(DhcpMgrConstants.DSD_VERSION)) {
			return true;
		}

		return false;
	}

	private boolean validateCaller() {
		int callingUid = Binder.getCallingUid();
		// getNameForUid may return a shared user name rather than a package name; the comparison
		// ignores case.
		return this.getPackageManager().getNameForUid(callingUid).equalsIgnoreCase(MX_FRAMEWORK_PKG);
	}

	private boolean validateSupportedOS() {
		// The property must parse as a float of at least 1.0: "0.9" is rejected and "1.2"
		// accepted, and a non-numeric value throws NumberFormatException.
		String dhcpSupport = DhcpMgrHelper.getProp(this, "dhcp.optionsupportversion");
		if (dhcpSupport == null || dhcpSupport.isEmpty()) {
			return false;
		} else {
			Float dhcpSupVersion = Float.parseFloat(dhcpSupport);
			if (dhcpSupVersion >= 1.0) {
				return true;
			} else {
				return false;
			}
		}
	}

        /**
         * processCharType :
         *	This method is used to handle characteristic values.
         *	It obtains the inner characteristics.
         *	Depending on the inner characteristic type it will either
         *	be processed or return an unsupported message.
         *	The processParamsName and processParamQueries methods are called to
         *	handle the functionality of Parameters and Queries for the characteristic.
         *	Once all the values have been set, commitOperationMode is used
         *	to commit them.
         * @param doc : XmlDoc parsed from the DRT Xml.
         * @param charType : current characteristic.
         */
	private String processCharType(XmlDoc doc, String charType) {

		String[] innerChar = null;

		// Sets mResult to SUCCESS or ERROR; on ERROR, mResultStr already holds the error string
		// returned by the else branch.
		paramSupportForTlc(doc, "DhcpOptionMgr");

		if (mResult != DhcpMgrConstants.ERROR) {
			XmlDoc[] innerCharDoc = XmlHelper.getXmlDocForInnerCharacteristics(doc, charType);
			for (XmlDoc inCharDoc : innerCharDoc) {
				innerChar = XmlHelper.getCharacteristicTypes(inCharDoc);
				// Inner characteristic types are uppercased before the lookup in validCharList.
				if (innerChar[0] != null && mDhcpMgrCharacteristic.validCharList.contains(innerChar[0].toUpperCase())) {
					String innerCharRes = processParamsName(inCharDoc, innerChar[0]);
					// Only ERROR stops the loop; an EXCEPTION result from processParamsName lets
					// the remaining inner characteristics run, with its error document kept for
					// the reply.
					if (mResult == DhcpMgrConstants.ERROR) {
						inCharDoc = new XmlDoc (innerCharRes);
						return XmlHelper.createCharErrorDoc(XmlHelper.mergeCharIntoDoc(doc, innerChar[0], inCharDoc),
								"DhcpOptionMgr",
								XmlDoc.ERR_EXCEPTION).toString();
					} else if (mResult == DhcpMgrConstants.EXCEPTION) {
						doc = XmlHelper.mergeCharIntoDoc(doc, innerChar[0], new XmlDoc(innerCharRes));
					}
				} else {
					mResult = DhcpMgrConstants.ERROR;
					return XmlHelper.createCharErrorDoc(XmlHelper.createCharErrorDoc(doc,
							innerChar[0],XmlDoc.ERR_UNSUPPORTED),
							"DhcpOptionMgr",
							XmlDoc.ERR_EXCEPTION).toString();
				}
			}
			// Values are committed only when no parameter ended in EXCEPTION; an EXCEPTION skips
			// the commit while queries below still run.
			if (mResult == DhcpMgrConstants.SUCCESS) {
				// The commit result replaces mResult, so a failed commit turns SUCCESS into ERROR.
				mResult = mDhcpMgrCharacteristic.commitOperationMode(doc);
			}
			// Queries run against the doc, which may already contain merged EXCEPTION errors, and
			// they overwrite mResult again.
			mResultStr = processParamQueries(doc, "DhcpOptionMgr");

			if (mResult == DhcpMgrConstants.ERROR) {
				// An ERROR left by the commit or a query replaces the query output with the
				// handler's last error.
				mResultStr = mDhcpMgrCharacteristic.getLastError();
			}
			return mResultStr;
		} else
			return mResultStr;
	}

	private String processCharQueryType(XmlDoc doc) {

		// The query path uses only the system-property query helper and never touches the
		// characteristic handler.
		mResultStr = DhcpMgrHelper.queryDhcpSystemProp(this, doc);
		return mResultStr;

	}


	/**
	 * This method is used to check whether parms are given directly on the
	 * top-level characteristic. Such parms are not supported and are reported
	 * as unsupported errors.
	 */
	public String paramSupportForTlc(XmlDoc doc, String CharacteristicName) {

		String[] paramNames = XmlHelper.getNormalParmNamesByCharacteristic(doc,
				CharacteristicName);
		// Each parm marks the characteristic unsupported in the doc, but mResultStr keeps only the
		// string built for the last parm.
		if (paramNames != null && paramNames.length > 0) {
			mResult = DhcpMgrConstants.ERROR;
			for (int p = 0; p < paramNames.length; p++) {
				doc = XmlHelper.createCharErrorDoc(doc,
						CharacteristicName,
						XmlDoc.ERR_UNSUPPORTED);
				mResultStr = XmlHelper.createParmErrorString(doc,
						CharacteristicName,
						paramNames[p],
						XmlHelper.getParmValue(doc, CharacteristicName, paramNames[p]),
						XmlDoc.ERR_UNSUPPORTED);
			}
		} else {
			mResult = DhcpMgrConstants.SUCCESS;
		}
		return mResultStr;
	}

        /**
         * processParamsName :
         *	This method is used to handle Parameter values.
         *	Each parameter is passed to handleParameter of the characteristic.
         * @param doc : XmlDoc parsed from the DRT Xml.
         * @param CharacteristicName : current characteristic.
         */
	public String processParamsName(XmlDoc doc, String CharacteristicName) {

		// Returns the doc unchanged when no parm fails; the caller reads the result only after
		// EXCEPTION or ERROR.
		String paramResult = doc.toString();
		int result = DhcpMgrConstants.SUCCESS;


		String[] paramNames = XmlHelper.getNormalParmNamesByCharacteristic(doc, CharacteristicName);

		if (paramNames != null) {
			for (int p = 0; p < paramNames.length; p++) {
				try {
					// Both the parm name and its value are trimmed before the handler sees them.
					result = mDhcpMgrCharacteristic.handleParameter(paramNames[p].trim(),
							XmlHelper.getParmValue(doc, CharacteristicName, paramNames[p]).trim(),
							doc, CharacteristicName);
					if (DhcpMgrConstants.EXCEPTION == result) {
						paramResult = mDhcpMgrCharacteristic.getLastError();
						mResult = DhcpMgrConstants.EXCEPTION;
						// The doc is replaced by the error document, so later parms are handled
						// against a doc that carries the earlier errors.
						doc = new XmlDoc(paramResult);
					} else if (DhcpMgrConstants.ERROR == result) {
						paramResult = mDhcpMgrCharacteristic.getLastError();
						mResult = DhcpMgrConstants.ERROR;
						// ERROR stops the remaining parms at once.
						return paramResult;
					}
					else if (mResult != DhcpMgrConstants.EXCEPTION) {
						// A success does not clear an EXCEPTION left by an earlier parameter.
						mResult = DhcpMgrConstants.SUCCESS;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// An exception thrown by any parm is treated like an EXCEPTION result, with
					// the exception message as the error text.
					mResult = DhcpMgrConstants.EXCEPTION;
					doc = XmlHelper.createCharErrorDoc(doc,
							CharacteristicName,
							XmlDoc.ERR_UNKNOWN);
					paramResult = XmlHelper.createParmErrorString(doc,
							CharacteristicName,
							paramNames[p],
							paramNames[p],
							e.getMessage());
				}
			}
		}
		return paramResult;

	}

        /**
         * processParamQueries :
	 * This method is used to check if a parameter query is made.
	 * The functionality will depend on the current characteristic.
         * @param doc : XmlDoc parsed from the DRT Xml.
         * @param CharacteristicName : current characteristic.
         */
	public String processParamQueries(XmlDoc doc, String CharacteristicName) {

		String paramQueryResult = doc.toString();
		int queryResult = DhcpMgrConstants.SUCCESS;
		String[] queryNames = XmlHelper.getParmQueryTypes(doc, CharacteristicName);
		String[] queryVal = null;
		if (queryNames != null && queryNames.length > 0) {
			queryVal = new String[queryNames.length];
			for (int q = 0; q < queryNames.length; q++) {
				try {
					// The handler's last error string is the query value on success, stored at the
					// query's index.
					queryResult = mDhcpMgrCharacteristic.handleQuery(queryNames[q].trim(), doc,
							CharacteristicName);
					if (DhcpMgrConstants.ERROR == queryResult) {
						paramQueryResult = mDhcpMgrCharacteristic.getLastError();
						mResult = DhcpMgrConstants.ERROR;
						// ERROR aborts the remaining queries and discards the values already
						// collected.
						return paramQueryResult;
					}
					queryVal[q] = mDhcpMgrCharacteristic.getLastError();
					// A successful query resets mResult to SUCCESS, even after an earlier
					// EXCEPTION.
					mResult = DhcpMgrConstants.SUCCESS;
				} catch (PackageManager.NameNotFoundException e) {
					mResult = DhcpMgrConstants.EXCEPTION;
					doc = XmlHelper.createCharErrorDoc(doc,
							CharacteristicName,
							XmlDoc.ERR_UNKNOWN);
					paramQueryResult = XmlHelper.createParmErrorString(doc,
							CharacteristicName,
							queryNames[q],
							queryNames[q],
							e.getMessage());
					// The error is kept in the document that the query values are merged into.
					doc = new XmlDoc(paramQueryResult);
				} catch (Exception e) {
					// A general exception leaves that query's slot in queryVal null.
					mResult = DhcpMgrConstants.EXCEPTION;
					e.printStackTrace();
				}
			}
		}
		// queryVal exists whenever any query names were found, so the values are merged into the
		// doc, including any errors added above.
		if (queryVal != null && queryVal.length > 0) {
			paramQueryResult = XmlHelper.convertParmQueriesString(doc, queryNames, queryVal);
		}
		return paramQueryResult;
	}
}
