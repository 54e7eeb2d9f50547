/*
 * Gathers option settings one parameter at a time and then hands them to a separate service in one
 * batch. handleParameter matches a case-insensitive parameter name against parmNames, checks the
 * value, stores it in a per-option field and queues an option code in opList. commitOperationMode
 * later walks opList, copies each queued option's stored fields into a Bundle and starts the
 * service with it. handleQuery answers the single VERSION query. All methods share lastError: it
 * holds the latest error string or, after a successful VERSION query, the package version name,
 * and getLastError returns it.
 */
package com.symbol.mxmf.csp.dhcpoptionmgr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.symbol.tool.xmlparser.XmlDoc;
import com.symbol.tool.xmlparser.XmlHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An instance keeps state across calls, so one instance must receive every parameter of a batch
 * and then one commitOperationMode call. Otherwise stored fields and queued codes mix into the
 * wrong Bundle.
 */
public class DhcpMgrCharacteristic {
    private static final String TAG = "DhcpMgrCharacteristic";

    /**
     * A State field is null until a value of "1" or "2" is accepted for it, and a Value field is
     * null until text of at most 91 characters is accepted. commitOperationMode reads these nulls
     * to decide whether an option is missing.
     */
    private String hostNameState;
    private String hostNameVal;
    private String userClassState;
    private String userClassVal;
    private String broadCastAddState;
    private String ntpServerState;
    private String tftpSerNameState;
    private String bootFileState;
    private String domainSearchState;
    private String tftpSerAddrState;
    private String vendorClassIdState;
    private String vendorClassIdVal;
    private String vendorEncapsulatedState;
    private String vendorSpecific1State;
    private String vendorSpecific2State;
    /**
     * The position of each name is the switch index in handleParameter, so reordering this array
     * changes which case handles a name. TFTPSERNAMESTATE/TFTPSERVERNAMESTATE and
     * TFTPSERADDRSTATE/TFTPSERVERADDRSTATE are aliases that share one case each.
     */
    private String[] parmNames = {"HOSTNAMESTATE","HOSTNAMEVALUE", "USERCLASSSTATE", "USERCLASSVALUE", "BROADCASTADDRSTATE", "NTPSERVERSTATE",
                                      "TFTPSERNAMESTATE", "TFTPSERVERNAMESTATE", "BOOTFILESTATE", "DOMAINSEARCHSTATE", "TFTPSERADDRSTATE",
                                      "TFTPSERVERADDRSTATE", "VENDORCLASSIDSTATE", "VENDORCLASSIDVALUE", "VENDORENCAPSULATEDSTATE",
                                      "VENDORSPECIFIC1STATE", "VENDORSPECIFIC2STATE"};

    /**
     * Only used here to build validCharList.
     */
    private String[] validCharType = {"HOSTNAME", "USERCLASS", "BROADCASTADDR", "NTPSERVER", "TFTPSERNAME", "TFTPSERVERNAME", "BOOTFILE", "DOMAINSEARCH", "TFTPSERADDR",
                                      "TFTPSERVERADDR", "VENDORCLASSID", "VENDORENCAPSULATED", "VENDORSPECIFIC1","VENDORSPECIFIC2"};

    /**
     * Arrays.asList gives fixed-size lists backed by the arrays, so contains and indexOf search
     * the arrays above directly.
     */
    private List parmNamesList;
    private List parmQueryList;

    /**
     * Only VERSION is listed, so handleQuery can only reach its index-0 case.
     */
    private String[] queryNames = {"VERSION"};

    private Context context;
    /**
     * Not reset by a successful handleParameter call, so after a success it still holds whatever
     * the previous error or query left.
     */
    private String lastError = null;

    /**
     * Shared by handleQuery and commitOperationMode, each of which resets it to SUCCESS first.
     */
    private int resultVal = DhcpMgrConstants.SUCCESS;

    public List validCharList;

    /**
     * Codes are queued in order of first acceptance. Some cases check contains before adding; the
     * broadcast, NTP, TFTP name, boot file, domain search and TFTP address cases add every time. A
     * repeated code only rewrites the same Bundle key at commit. The list is cleared only after a
     * commit succeeds.
     */
    private List<Integer> opList;

    /**
     * The context is later used for the package manager lookup in handleQuery and for startService
     * at commit.
     */
    DhcpMgrCharacteristic(Context cnt){
        context = cnt;
        parmNamesList   = Arrays.asList(parmNames);
        parmQueryList   = Arrays.asList(queryNames);
        validCharList   = Arrays.asList(validCharType);
        opList          = new ArrayList<Integer>();
    }

    /**
     * Returns SUCCESS or ERROR and leaves the error text in lastError. It only validates, stores
     * and queues; nothing reaches the service until commitOperationMode runs. A null pn throws
     * NullPointerException from toUpperCase.
     */
    public int handleParameter(String pn, String pv, XmlDoc doc, String charType)
            throws Exception {

        int result = DhcpMgrConstants.SUCCESS;

        Log.i(TAG, "param value = " + pv);

        // The name is upper-cased before lookup, so "hostNameState" and "HOSTNAMESTATE" both match
        // index 0.
        if (!parmNamesList.contains(pn.toUpperCase())) {
            XmlDoc charErr = XmlHelper.createCharErrorDoc(doc, charType, XmlDoc.ERR_UNSUPPORTED);
            lastError = XmlHelper.createParmErrorString(charErr, charType, pn, pv,
                    "Param type is not supported");
            result = DhcpMgrConstants.ERROR;
        } else {
            // Null and empty values are rejected before the switch, so every case below can call
            // equals, contains and length on pv.
            if ((pv == null) || (pv.isEmpty())) {
                updateParamError(pn, pv, doc, XmlDoc.ERR_INVALID, "Param value is null", charType);
                result = DhcpMgrConstants.ERROR;
            } else {
                int indexvalue = parmNamesList.indexOf(pn.toUpperCase());
                switch (indexvalue) {
                    // State parameters follow one pattern. "0" leaves the field untouched, queues
                    // nothing and returns SUCCESS. "1" or "2" is stored and queues the code. Any
                    // other value, e.g. "3", records an error and sets result to ERROR, which is
                    // returned after the break.
                    case 0:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                hostNameState = pv;
                                if(!opList.contains(DhcpMgrConstants.HOST_NAME)){
                                    opList.add(DhcpMgrConstants.HOST_NAME);
                                }
                            }
                            else{
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    case 1:
                        // The field is set only after validation, so a rejected value is never
                        // stored for a later commit.
                        if(pv.contains(" ")){
                            updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Hostname should not contain space", charType);
                            return DhcpMgrConstants.ERROR;
                        }
                        // The checks run in order, so " .x" is reported for its space, not its
                        // leading dot.
                        if(pv.startsWith(".")){
                            updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Hostname should not start with '.'", charType);
                            return DhcpMgrConstants.ERROR;
                        }
                        // The limit is inclusive: 91 characters are accepted and 92 are rejected.
                        if(pv.length()>91){
                            updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Value should not exceed 91 characters", charType);
                            return DhcpMgrConstants.ERROR;
                        }
                        hostNameVal = pv;
                        // The state and value parameters share HOST_NAME. Whichever arrives first
                        // queues it, and the contains check keeps the second from adding it again.
                        if(!opList.contains(DhcpMgrConstants.HOST_NAME)) {
                            opList.add(DhcpMgrConstants.HOST_NAME);
                        }
                        break;
                    case 2:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                userClassState = pv;
                                if(!opList.contains(DhcpMgrConstants.USER_CLASS)) {
                                    opList.add(DhcpMgrConstants.USER_CLASS);
                                }
                            }
                            else{
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    // The user class value gets only the 91-character limit, with no space or
                    // leading-dot checks.
                    case 3:
                        if(pv.length()>91){
                            updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Value should not exceed 91 characters", charType);
                            return DhcpMgrConstants.ERROR;
                        }
                        userClassVal = pv;
                        if(!opList.contains(DhcpMgrConstants.USER_CLASS)) {
                            opList.add(DhcpMgrConstants.USER_CLASS);
                        }
                        break;
                    case 4:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                broadCastAddState = pv;
                                // No contains check here, so sending this state twice queues
                                // BROADCAST_ADD twice.
                                opList.add(DhcpMgrConstants.BROADCAST_ADD);
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    case 5:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                ntpServerState = pv;
                                opList.add(DhcpMgrConstants.NTP_SERVER);
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    // Both spellings of the TFTP server name state land here and write the same
                    // field.
                    case 6:
                    case 7:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                tftpSerNameState = pv;
                                opList.add(DhcpMgrConstants.TFTP_SERVER_NAME);
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    case 8:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                bootFileState = pv;
                                opList.add(DhcpMgrConstants.BOOT_FILE_NAME);
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    case 9:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                domainSearchState = pv;
                                opList.add(DhcpMgrConstants.DOMAIN_SEARCH);
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    // Both spellings of the TFTP server address state land here and write the same
                    // field.
                    case 10:
                    case 11:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                tftpSerAddrState = pv;
                                opList.add(DhcpMgrConstants.TFTP_SERVER_ADD);
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    case 12:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                vendorClassIdState = pv;
                                if(!opList.contains(DhcpMgrConstants.VENDOR_CLASS_ID)) {
                                    opList.add(DhcpMgrConstants.VENDOR_CLASS_ID);
                                }
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    // Like the user class value, the vendor class id value only has the
                    // 91-character limit.
                    case 13:
                        if(pv.length()>91){
                            updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Value should not exceed 91 characters", charType);
                            return DhcpMgrConstants.ERROR;
                        }
                        vendorClassIdVal = pv;
                        if(!opList.contains(DhcpMgrConstants.VENDOR_CLASS_ID)) {
                            opList.add(DhcpMgrConstants.VENDOR_CLASS_ID);
                        }
                        break;
                    case 14:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                vendorEncapsulatedState = pv;
                                if(!opList.contains(DhcpMgrConstants.VENDOR_ENCAPSULATED)) {
                                    opList.add(DhcpMgrConstants.VENDOR_ENCAPSULATED);
                                }
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    case 15:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                vendorSpecific1State = pv;
                                if(!opList.contains(DhcpMgrConstants.VENDOR_SPECIFIC1)) {
                                    opList.add(DhcpMgrConstants.VENDOR_SPECIFIC1);
                                }
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    case 16:
                        if (!pv.equals("0")) {
                            if (pv.equals("1") || pv.equals("2")) {
                                vendorSpecific2State = pv;
                                if(!opList.contains(DhcpMgrConstants.VENDOR_SPECIFIC2)) {
                                    opList.add(DhcpMgrConstants.VENDOR_SPECIFIC2);
                                }
                            }
                            else {
                                updateParamError(pn, pv, doc, XmlDoc.ERR_UNSUPPORTED, "Param value " + XmlDoc.ERR_UNSUPPORTED, charType);
                                result = DhcpMgrConstants.ERROR;
                            }
                        }
                        break;
                    // Every index of parmNamesList (0 to 16) has its own case above.
                    default:
                        updateParamError(pn, pv, doc, XmlDoc.ERR_UNKNOWN, XmlDoc.ERR_UNKNOWN, charType);
                }
            }
        }
        return result;
    }

    /**
     * Returns SUCCESS with the version name in lastError, or ERROR with an error string in
     * lastError. NameNotFoundException from the package lookup propagates to the caller.
     */
    public int handleQuery(String pn, XmlDoc doc, String charType) throws PackageManager.NameNotFoundException {
        resultVal = DhcpMgrConstants.SUCCESS;
        lastError = "ERR_SUCCESS";

        // The name is upper-cased before lookup, so "version" also matches.
        if (!parmQueryList.contains(pn.toUpperCase())) {
            updateParamError(pn, pn, doc, XmlDoc.ERR_UNSUPPORTED, "Param query is not supported", charType);
            return DhcpMgrConstants.ERROR;
        } else {
            int index = parmQueryList.indexOf(pn.toUpperCase());
            switch (index) {
                case 0: {
                    // The version name is returned through lastError, not through the int result,
                    // so callers must read getLastError after a SUCCESS.
                    lastError = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    resultVal = DhcpMgrConstants.SUCCESS;
                    break;
                }
                default:
                    updateParamError(pn, pn, doc, XmlDoc.ERR_INVALID, "Wrong value of param - query", charType);
                    resultVal = DhcpMgrConstants.ERROR;
            }
        }
        return resultVal;
    }

    /**
     * Builds a characteristic-level error document first and then derives the parameter error
     * string from it. lastError is overwritten, so only the latest error survives.
     */
    private void updateParamError(String pn, String pv, XmlDoc doc, String charErrorMsg, String paramErrorMsg, String charType) {
        XmlDoc charErr = XmlHelper.createCharErrorDoc(doc, charType, charErrorMsg);
        lastError = XmlHelper.createParmErrorString(charErr, charType, pn, pv, paramErrorMsg);
    }

    /**
     * Reports at characteristic level under the fixed name "DhcpOptionMgr", without a parameter
     * name or value. It is used for failures found at commit time.
     */
    private void updateCharError(XmlDoc doc, String charErrorMsg){
        lastError = XmlHelper.createCharErrorString(doc, "DhcpOptionMgr", charErrorMsg);
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Builds one Bundle from every queued code and starts the service once. The first queued code
     * whose required field is null stops the commit with ERROR; the service is not started and
     * opList keeps its codes. With an empty opList, the service is still started, with an empty
     * Bundle.
     */
    public int commitOperationMode(XmlDoc doc) {
        resultVal = DhcpMgrConstants.SUCCESS;

        Intent opCodeIntent = new Intent();
        Bundle optionValue = new Bundle();

        // An explicit component is set, so only that service class in that package receives the
        // intent.
        opCodeIntent.setComponent(new ComponentName("com.symbol.dhcpoption",
                "com.symbol.dhcpoption.DhcpOptionService"));
        for (Integer opCode : opList) {
            switch (opCode) {
                case DhcpMgrConstants.HOST_NAME:
                    // Only both fields being null is an error. With just the state given, e.g.
                    // "1", the HostNameValue key is still put, with a null value.
                    if(hostNameVal == null && hostNameState == null){
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    optionValue.putString("HostNameState", hostNameState);
                    optionValue.putString("HostNameValue", hostNameVal);
                    break;
                case DhcpMgrConstants.TFTP_SERVER_NAME:
                    // A state-only option whose field is null counts as missing.
                    if(tftpSerNameState!=null){
                        optionValue.putString("TftpServerNameState", tftpSerNameState);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.BOOT_FILE_NAME:
                    if(bootFileState!=null){
                        optionValue.putString("BootFileState", bootFileState);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.BROADCAST_ADD:
                    if(broadCastAddState!=null){
                        optionValue.putString("BroadcastAddrState", broadCastAddState);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.NTP_SERVER:
                    if(ntpServerState!=null){
                        optionValue.putString("NtpServerState", ntpServerState);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.DOMAIN_SEARCH:
                    if(domainSearchState!=null){
                        optionValue.putString("DomainSearchState", domainSearchState);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.TFTP_SERVER_ADD:
                    if(tftpSerAddrState!=null){
                        optionValue.putString("TftpServerAddrState", tftpSerAddrState);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.USER_CLASS:
                    // Like host name, the user class needs only one of its two fields; the other
                    // is put as null.
                    if(userClassVal == null && userClassState == null){
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    optionValue.putString("UserClassState", userClassState);
                    optionValue.putString("UserClassValue", userClassVal);
                    break;
                case DhcpMgrConstants.VENDOR_CLASS_ID:
                    // The vendor class id also needs only one of its two fields; the other is put
                    // as null.
                    if(vendorClassIdVal == null && vendorClassIdState == null){
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    optionValue.putString("VendorClassIdState", vendorClassIdState);
                    optionValue.putString("VendorClassIdValue", vendorClassIdVal);
                    break;
                case DhcpMgrConstants.VENDOR_ENCAPSULATED:
                    if(vendorEncapsulatedState!=null){
                        optionValue.putString("VendorEncapsulatedState", vendorEncapsulatedState);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.VENDOR_SPECIFIC1:
                    if(vendorSpecific1State!=null){
                        optionValue.putString("VendorSpecific1State", vendorSpecific1State);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                case DhcpMgrConstants.VENDOR_SPECIFIC2:
                    if(vendorSpecific2State!=null){
                        optionValue.putString("VendorSpecific2State", vendorSpecific2State);
                    } else {
                        updateCharError(doc, XmlDoc.ERR_MISSING);
                        return DhcpMgrConstants.ERROR;
                    }
                    break;
                // Any code without a case above stops the whole commit, even if earlier codes were
                // fine.
                default:
                    updateCharError(doc, XmlDoc.ERR_UNKNOWN);
                    return DhcpMgrConstants.ERROR;
            }
        }
        // Clearing here, before the intent is sent, makes the next batch start empty. The early
        // ERROR returns above skip this step, so the stored fields and queued codes carry into the
        // next attempt.
        opList.clear();
        // The receiving service reads every option from this one "OptionValue" Bundle, keyed by
        // the strings used above.
        opCodeIntent.putExtra("OptionValue", optionValue);
        context.startService(opCodeIntent);
        return resultVal;
    }
}
